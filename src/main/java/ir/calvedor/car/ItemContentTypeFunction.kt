/*
 * Adapts a per-item content-type lambda into a lookup by index over the song list.
 */
package ir.calvedor.car

private class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<LocalSong>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
