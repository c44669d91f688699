/*
 * Turns a per-port key function into an index-based one by reading items[index].
 */
package ir.calvedor.car

import ir.calvedor.car.data.Port

private class PortsItemKey(
    private val key: (Port) -> Any,
    private val items: List<Port>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
