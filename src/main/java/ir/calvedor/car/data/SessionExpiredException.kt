/*
 * Thrown when the session has expired and a new login is required.
 */
package ir.calvedor.car.data

class SessionExpiredException : Exception("نشست شما منقضی شده است؛ دوباره وارد شوید")
