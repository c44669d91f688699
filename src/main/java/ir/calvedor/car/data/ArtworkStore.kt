package ir.calvedor.car.data

import java.security.MessageDigest

/**
 * Lowercase hex, two characters per byte, 64 in all, as ArtworkEntry requires.
 */
fun artworkDigest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
