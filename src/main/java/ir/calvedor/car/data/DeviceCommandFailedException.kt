/*
 * Exception whose message falls back to a fixed Persian text when null or blank.
 */
package ir.calvedor.car.data

class DeviceCommandFailedException(message: String?) :
  Exception(message?.takeIf { it.isNotBlank() } ?: "دستگاه فرمان را دریافت کرد، اما اجرای آن ناموفق بود")
