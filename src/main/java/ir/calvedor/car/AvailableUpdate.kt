package ir.calvedor.car

import java.io.File

/** A downloaded and validated update archive; artifactId is its SHA-256. */
internal data class AvailableUpdate(
    val versionCode: Long,
    val versionName: String,
    val apk: File,
    val artifactId: String,
)
