// STAND-IN, NOT THE REAL THING. Two Robolectric shadows for the host (not for the app), so that
// the framework's own code parses and verifies an update archive as a device would:
// - Android's APK signature verifier reads an archive through a memory map wrapped in a hidden
//   DirectByteBuffer constructor, which the JVM does not allow. Answering "incremental file" makes
//   the same verifier read it with pread (Robolectric's ShadowLinux); digests and signatures are
//   still checked by the framework.
// - Robolectric's built-in SigningInfo shadow answers from fields that only its own setters fill,
//   so a parsed archive's SigningInfo would report no signers; this empty shadow replaces it and
//   lets the real SigningInfo answer.
// Registered in src/test/resources/robolectric.properties.
package ir.calvedor.car.stubs

import android.content.pm.SigningInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileDescriptor

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ApkReadShadow {
    companion object {
        @JvmStatic @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor): Boolean = true
    }
}

@Implements(SigningInfo::class)
class RealSigningInfoShadow
