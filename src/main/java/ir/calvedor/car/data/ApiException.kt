/*
 * Carries an API failure as an exception holding only a message.
 */
package ir.calvedor.car.data

class ApiException(message: String) : Exception(message)
