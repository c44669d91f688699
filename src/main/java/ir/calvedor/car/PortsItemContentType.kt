/*
 * Turns a per-port content-type function into an index-based one by reading items[index].
 */
package ir.calvedor.car

import ir.calvedor.car.data.Port

private class PortsItemContentType(
    private val contentType: (Port) -> Any,
    private val items: List<Port>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
