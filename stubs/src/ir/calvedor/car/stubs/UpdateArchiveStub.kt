// STAND-IN, NOT THE REAL THING. Makes the update archive that the API stand-in serves: a minimal
// APK of this package (a binary manifest from Debian's aapt, no code) with a higher versionCode,
// signed (APK signature scheme v2) by Debian's apksigner with a key that keytool makes on the
// spot. Nothing is committed as a binary; the tests and the start command build it and give the
// installed app, through Robolectric's package manager, the certificate that signed it.
// Robolectric's own framework code parses and verifies the archive (see ApkReadShadow).
package ir.calvedor.car.stubs

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.Certificate

object UpdateArchiveStub {
    private const val PASS = "stand-in"
    private val work: File by lazy { Files.createTempDirectory("update-stub").toFile().apply { deleteOnExit() } }
    private val keys = HashMap<String, File>()
    private val archives = HashMap<String, ByteArray>()

    /** A keystore holding one RSA key named [signer] (made once per JVM). */
    @Synchronized fun keystore(signer: String): File = keys.getOrPut(signer) {
        File(work, "$signer.p12").also {
            run("keytool", "-genkeypair", "-keystore", it.path, "-storetype", "PKCS12", "-storepass", PASS, "-alias", signer,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=$signer stand-in")
        }
    }

    /** The certificate of [signer]. */
    fun certificate(signer: String): Certificate = KeyStore.getInstance("PKCS12")
        .apply { keystore(signer).inputStream().use { load(it, PASS.toCharArray()) } }.getCertificate(signer)

    /** A signed APK of [packageName] (made once per JVM for the same arguments). */
    @Synchronized fun build(packageName: String, versionCode: Int, versionName: String, signer: String = "release"): ByteArray =
        archives.getOrPut("$packageName|$versionCode|$versionName|$signer") { make(packageName, versionCode, versionName, signer) }.copyOf()

    /** What the start command does: the stand-in serves a newer archive signed like the installed app. */
    fun serve(server: StubApiServer, context: Context) {
        signInstalledApp(context)
        server.setUpdateArchive(build(context.packageName, 29, "1.13.0"))
    }

    private fun make(packageName: String, versionCode: Int, versionName: String, signer: String): ByteArray {
        val dir = Files.createTempDirectory(work.toPath(), "apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml").apply { writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
              | android:versionCode="$versionCode" android:versionName="$versionName">
              | <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="29"/><application android:hasCode="false"/></manifest>""".trimMargin()) }
        val apk = File(dir, "update.apk")
        run("aapt", "package", "-f", "-M", manifest.path, "-I", System.getProperty("framework.res", "/usr/share/android-framework-res/framework-res.apk"), "-F", apk.path)
        run("apksigner", "sign", "--ks", keystore(signer).path, "--ks-pass", "pass:$PASS", "--ks-key-alias", signer, "--v1-signing-enabled", "false", "--v2-signing-enabled", "true", "--v3-signing-enabled", "false", apk.path)
        return apk.readBytes().also { dir.deleteRecursively() }
    }

    /** Gives the installed app (Robolectric's package manager) [signer]'s certificate. */
    fun signInstalledApp(context: Context, signer: String = "release") {
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        val certificate = certificate(signer)
        val signature = Signature(certificate.encoded)
        info.signingInfo = SigningInfo(2, listOf(signature), listOf(certificate.publicKey), null) // scheme v2
        @Suppress("DEPRECATION") info.signatures = arrayOf(signature)
    }

    private fun run(tool: String, vararg args: String) {
        val jdkTool = File(System.getProperty("java.home"), "bin/$tool")
        val process = ProcessBuilder(listOf(if (jdkTool.canExecute()) jdkTool.path else tool) + args).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "$tool failed: $output" }
    }
}
