/*
 * Item-key function that ignores its argument and always returns null.
 */
package ir.calvedor.car

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null

}
