/*
 * Maps a list index to the key computed from items[index].
 */
package ir.calvedor.car

internal class ItemKeyWrapper(private val key: Function1<Any, Any>, private val items: List<Any>): Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
