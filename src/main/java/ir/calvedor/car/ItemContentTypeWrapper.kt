/*
 * Maps an index to the content type of items[index].
 */
package ir.calvedor.car

internal class ItemContentTypeWrapper(private val contentType: Function1<Any, Any?>, private val items: List<Any>): Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
