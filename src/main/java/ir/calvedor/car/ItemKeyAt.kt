/*
 * Turns a per-item key function into a key lookup by list index.
 */
package ir.calvedor.car

class ItemKeyAt<T>(private val key: (T) -> Any, private val items : List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
