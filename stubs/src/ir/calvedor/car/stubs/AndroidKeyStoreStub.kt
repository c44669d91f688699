// STAND-IN, NOT THE REAL THING. This imitates the device keystore (the JCA provider named
// "AndroidKeyStore") that androidx.security.crypto's MasterKey / EncryptedSharedPreferences and
// tink need, because Robolectric has none. Keys are plain AES SecretKeySpecs held in memory by
// alias (optionally also written to a file given by -Dstub.keystore.file, so a later process can
// read the same encrypted preferences). There is no hardware, no key protection, no user
// authentication: never use it outside tests and local runs.
package ir.calvedor.car.stubs

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    const val NAME = "AndroidKeyStore"
    const val FILE_PROPERTY = "stub.keystore.file"

    /**
     * Registers the provider once per JVM (a provider already named AndroidKeyStore is kept).
     * [persistTo] also keeps the keys in that file across processes.
     */
    @JvmStatic @JvmOverloads @Synchronized
    fun install(persistTo: File? = null) {
        persistTo?.let { System.setProperty(FILE_PROPERTY, it.absolutePath) }
        if (Security.getProvider(NAME) == null) Security.addProvider(StubProvider())
    }

    /** Forgets every key (tests that want a fresh device). */
    @JvmStatic fun clear() { Keys.map.clear(); Keys.save() }

    @Suppress("DEPRECATION")
    class StubProvider : Provider(NAME, "1.0", "Stand-in for the Android keystore (tests only)") {
        init {
            put("KeyStore.$NAME", KeyStoreImpl::class.java.name)
            put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
        }
    }

    /** The keys, kept by the class loader that registered the provider. */
    internal object Keys {
        val map: MutableMap<String, SecretKeySpec> = ConcurrentHashMap()
        private val file get() = System.getProperty(FILE_PROPERTY)?.let(::File)

        @Synchronized fun load() {
            val f = file?.takeIf { it.isFile } ?: return
            Properties().apply { f.inputStream().use(::load) }.forEach { (alias, value) ->
                map.putIfAbsent(alias.toString(), SecretKeySpec(Base64.getDecoder().decode(value.toString()), "AES"))
            }
        }

        @Synchronized fun save() {
            val f = file ?: return
            f.parentFile?.mkdirs()
            val props = Properties().apply { map.forEach { (alias, key) -> setProperty(alias, Base64.getEncoder().encodeToString(key.encoded)) } }
            f.outputStream().use { props.store(it, "stand-in keystore (tests only)") }
        }
    }

    class KeyStoreImpl : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Keys.load()
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) = Keys.load()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Keys.save()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = Keys.map[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            Keys.map[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            val key = (entry as? KeyStore.SecretKeyEntry)?.secretKey ?: throw java.security.KeyStoreException("only secret keys")
            engineSetKeyEntry(alias, key, null, null)
        }
        override fun engineEntryInstanceOf(alias: String, entryClass: Class<out KeyStore.Entry>) =
            alias in Keys.map && entryClass.isAssignableFrom(KeyStore.SecretKeyEntry::class.java)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            Keys.map[alias] = SecretKeySpec(key.encoded, "AES"); Keys.save()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            Keys.map[alias] = SecretKeySpec(key, "AES"); Keys.save()
        }
        override fun engineDeleteEntry(alias: String) { Keys.map.remove(alias); Keys.save() }
        override fun engineContainsAlias(alias: String) = alias in Keys.map
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(Keys.map.keys.toList())
        override fun engineSize() = Keys.map.size
        override fun engineIsKeyEntry(alias: String) = alias in Keys.map
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = if (alias in Keys.map) Date() else null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw java.security.KeyStoreException("certificates are not supported by the stand-in")
    }

    /**
     * KeyGenerator "AES" for android.security.keystore.KeyGenParameterSpec; the spec is read by
     * reflection (getKeystoreAlias, getKeySize) so this file does not need the Android classes.
     */
    class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            alias = runCatching { spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String }
                .getOrElse { throw java.security.InvalidAlgorithmParameterException("not a KeyGenParameterSpec: ${spec.javaClass.name}") }
            val size = runCatching { spec.javaClass.getMethod("getKeySize").invoke(spec) as Int }.getOrDefault(-1)
            bits = if (size > 0) size else 256
            if (bits !in setOf(128, 192, 256)) throw java.security.InvalidAlgorithmParameterException("unsupported AES key size $bits")
            random?.let { this.random = it }
        }
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("not initialised")
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            Keys.map[name] = key
            Keys.save()
            return key
        }
    }
}
