/*
 * Defines a two-value enum for whether the server connection is connected or disconnected.
 */
package ir.calvedor.car.data

enum class ServerConnection { CONNECTED, DISCONNECTED }
