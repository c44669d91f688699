/*
 * A content type function that ignores its item and always returns null.
 */
package ir.calvedor.car

internal object NullContentType: Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
