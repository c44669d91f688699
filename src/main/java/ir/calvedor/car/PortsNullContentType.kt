/*
 * A content-type function that returns null for every port.
 */
package ir.calvedor.car

import ir.calvedor.car.data.Port

private object PortsNullContentType : (Port) -> Any? {
    override fun invoke(port: Port): Any? = null
}
