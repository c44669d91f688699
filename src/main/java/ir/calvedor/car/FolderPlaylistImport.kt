/*
 * File-private record that pairs an id and a folder name with song ids.
 */
package ir.calvedor.car

private data class FolderPlaylistImport(
    val id: Long,
    val folderName: String,
    val songIds: List<Long>,
)
