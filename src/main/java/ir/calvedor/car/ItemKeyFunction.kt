/*
 * Turns a per-item key lambda into a lookup by index over the song list.
 */
package ir.calvedor.car

private class ItemKeyFunction(
    private val key: (Any) -> Any?,
    private val items: List<LocalSong>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
