/*
 * Describes one artwork object by lowercase SHA-256 hex digest, file extension and byte size, and
 * converts it to and from a Gson JsonObject. The constructor and parse both reject bad values by
 * throwing IllegalArgumentException, so any instance that exists is valid.
 */
package ir.calvedor.car.data

import com.google.gson.JsonObject

data class ArtworkEntry(val sha256: String, val extension: String, val size: Int) {
  init {
    // The digest must be exactly 64 lowercase hex characters, the extension webp or png, and the
    // size from 1 to 8,388,608 bytes.
    require(sha256.matches(Regex("[a-f0-9]{64}")) && extension in setOf("webp", "png") && size in 1..8 * 1024 * 1024)
  }
  val filename: String get() = "$sha256.$extension"
  fun json() = JsonObject().apply {
    addProperty("sha256", sha256)
    addProperty("extension", extension)
    addProperty("size", size)
  }
  companion object {
    fun parse(json: JsonObject): ArtworkEntry {
      // A missing key makes the element null, so the property access throws before require runs.
      require(json["sha256"].asJsonPrimitive.isString && json["extension"].asJsonPrimitive.isString)
      // The number's text must be a positive integer without sign, fraction or leading zero, so
      // 1.5 or 012 fail here.
      require(json["size"].asJsonPrimitive.isNumber && json["size"].asString.matches(Regex("[1-9][0-9]*")))
      // Range-checked as a long so oversized values are rejected instead of truncated
      val size = json["size"].asLong
      require(size in 1L..8L * 1024 * 1024)
      return ArtworkEntry(json["sha256"].asString, json["extension"].asString, size.toInt())
    }
  }
}
