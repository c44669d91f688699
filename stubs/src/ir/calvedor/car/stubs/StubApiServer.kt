// STAND-IN, NOT THE REAL THING. This is a small local imitation of the vendor's API server (the
// server that commands the vehicles' controllers), written only so that this app can be built,
// tested and tried on one machine. It keeps its own made-up organizations, departments, ports,
// events and users (stubs/data.json), issues its own tokens and SMS codes (printed to stdout, never
// sent), fakes controller confirmations, and serves placeholder artwork and an update archive
// registered by the tests or the start command. Nothing here reflects the real service's code.
package ir.calvedor.car.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

class StubApiServer(val dataFile: File = defaultDataFile()) {
    /** Lifetime of issued access tokens (the JWT "exp" and the session's expiresIn). */
    @Volatile var tokenLifetimeSeconds: Long = 3600
    @Volatile var otpLifetimeSeconds: Long = 120
    /** Time a command stays "pending" before an "ok" controller confirms or a "fail" one fails. */
    @Volatile var commandDelayMillis: Long = 300
    /** 0: a "silent" controller never answers (pending forever); otherwise "expired" after this. */
    @Volatile var silentExpiryMillis: Long = 0
    /** Pause between the quarters of the update archive's body, so that a download shows its progress. */
    @Volatile var updatePauseMillis: Long = 0
    /** Pause between the quarters of a department's port list (by department id), as over a slow network. */
    val portListPauses = ConcurrentHashMap<String, Long>()
    /** Print each request to stdout (the in-memory [requestLog] is always kept). */
    @Volatile var printRequests: Boolean = true

    data class LoggedRequest(val at: Long, val method: String, val path: String, val status: Int, val millis: Long)

    // ---- the data file's shape (every field has a default, so Gson keeps them when missing) ----
    class User { var id = ""; var mobile = ""; var username = ""; var password = ""; var name = ""; var photo = ""; var organizations: List<String> = emptyList() }
    class Org { var id = ""; var name = ""; var address = ""; var category = "" }
    class Dept { var id = ""; var organizationId = ""; var name = ""; var category = "" }
    class PortData {
        var id = ""; var departmentId = ""; var number = 0; var displayName = ""; var description: String? = null
        var mode = "SWITCH"; var pwm = false; var isOn = false; var pwmValue = 0; var autoReverseMillisecond = 0L
        var category = ""; var icon: String? = null; var controller = "ok"; var connectionStatus = "online"
        var stableKey: String? = null; var isOutput = true; var isAttached = true
    }
    class Event {
        var id = ""; var organizationId = ""; var name = ""; var status = ""; var isManual = false; var removed = false
        var startDate: String? = null; var startTime: String? = null; var endDate: String? = null; var endTime: String? = null
        var durationSeconds: Int? = null; var triggerEventName: String? = null
    }
    class Data {
        var secret = "stand-in-secret"; var users = ArrayList<User>(); var organizations = ArrayList<Org>()
        var departments = ArrayList<Dept>(); var ports = ArrayList<PortData>(); var events = ArrayList<Event>()
    }

    private class Otp(val code: String, val expiresAt: Long, var attempts: Int = 0)
    private class Command(val id: String, val portId: String, val controller: String, val createdAt: Long)
    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap(), val pause: Long = 0)
    private class ArtEntry(val type: String, val sha256: String, val size: Int, val ext: String = "png") { val file get() = "$sha256.$ext" }

    private val lock = Any()
    private val gson = Gson()
    private val random = SecureRandom()
    private var data = Data()
    private val otps = HashMap<String, Otp>()
    private val refreshTokens = HashMap<String, String>()          // refresh token -> account id
    private val commands = HashMap<String, Command>()
    private val idempotency = HashMap<String, Pair<String, JsonObject>>() // key -> (request, answer)
    private val manifest = LinkedHashMap<String, ArtEntry>()        // catalog key -> entry
    private val objects = HashMap<String, ByteArray>()              // "<sha256>.<ext>" -> bytes
    private var update: Triple<ByteArray, String, Long>? = null    // bytes, ETag, Last-Modified
    private val log = ArrayList<LoggedRequest>()
    private var server: HttpServer? = null

    var port: Int = 18765; private set
    val url: String get() = "http://127.0.0.1:$port/"
    val isUp: Boolean get() = server != null
    val requestLog: List<LoggedRequest> get() = synchronized(lock) { log.toList() }

    init { reset() }

    /** Reloads the data file and forgets codes, sessions, commands and artwork corruption. */
    fun reset() = synchronized(lock) {
        data = gson.fromJson(dataFile.readText(), Data::class.java)
        otps.clear(); refreshTokens.clear(); commands.clear(); idempotency.clear(); log.clear()
        restoreArtwork()
    }

    fun start(port: Int = 18765): StubApiServer {
        this.port = port
        up()
        return this
    }

    fun stop() = down()

    /** Takes the server off the network; all state stays, [up] brings it back on the same port. */
    @Synchronized fun down() {
        server?.let { it.stop(0); (it.executor as? java.util.concurrent.ExecutorService)?.shutdownNow() }
        server = null
    }

    @Synchronized fun up() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-api").apply { isDaemon = true } }
            start()
        }
        this.port = server!!.address.port
    }

    /** The last SMS code sent to [mobile] that is still valid, or null. */
    fun lastOtp(mobile: String): String? = synchronized(lock) { otps[mobile.trim()]?.code }

    /** Makes every issued refresh token stale, as a server that dropped its sessions would. */
    fun revokeRefreshTokens() = synchronized(lock) { refreshTokens.clear() }

    fun portIsOn(portId: String): Boolean? = synchronized(lock) { data.ports.find { it.id == portId }?.isOn }
    fun portPwmValue(portId: String): Int? = synchronized(lock) { data.ports.find { it.id == portId }?.pwmValue }
    /** "ok", "fail" or "silent". */
    fun setController(portId: String, controller: String) = synchronized(lock) { data.ports.first { it.id == portId }.controller = controller }
    fun setPortIcon(portId: String, icon: String?) = synchronized(lock) { data.ports.first { it.id == portId }.icon = icon }
    /** "online", "offline", "degraded" or "alert", as the port's list reports it. */
    fun setPortConnection(portId: String, status: String) = synchronized(lock) { data.ports.first { it.id == portId }.connectionStatus = status }

    /** Archive served at updates/app.apk (HEAD/GET); null gives 404. Headers change with it. */
    fun setUpdateArchive(bytes: ByteArray?) = synchronized(lock) {
        val previous = update?.third ?: 0L
        update = bytes?.let { Triple(it.copyOf(), "\"${sha256(it).take(32)}\"", maxOf(System.currentTimeMillis() / 1000, previous + 1)) }
    }

    /**
     * Corrupts the served objects of [type] (both themes). By default the bytes no longer match
     * the manifest's digest; with keepDigest the manifest is recomputed over the garbage so that
     * only the image check can refuse it.
     */
    fun corruptArtwork(type: String, keepDigest: Boolean = false) = synchronized(lock) {
        manifest.entries.filter { it.value.type == type }.forEach { (key, entry) ->
            val garbage = objects.getValue(entry.file).mapIndexed { i, b -> (b.toInt() xor (0x5A + i)).toByte() }.toByteArray()
            if (keepDigest) {
                val fresh = ArtEntry(type, sha256(garbage), garbage.size)
                manifest[key] = fresh; objects[fresh.file] = garbage
            } else objects[entry.file] = garbage
        }
    }

    /** Regenerates the placeholder images and the manifest computed from them. */
    fun restoreArtwork() = synchronized(lock) {
        manifest.clear(); objects.clear()
        ARTWORK_TYPES.forEachIndexed { index, type ->
            listOf("day", "night").forEach { theme ->
                val hue = index / ARTWORK_TYPES.size.toFloat()
                val bytes = png(Color.getHSBColor(hue, 0.6f, if (theme == "day") 0.95f else 0.45f))
                val entry = ArtEntry(type, sha256(bytes), bytes.size)
                manifest["assets/images/iot_${theme}_v1/$type.webp"] = entry
                objects[entry.file] = bytes
            }
        }
    }

    // ------------------------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        val started = System.nanoTime()
        val reply = try { synchronized(lock) { route(ex) } } catch (e: Exception) { fail(500, "خطای داخلی سرور: ${e.message}") }
        try {
            reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            ex.responseHeaders.set("Content-Type", reply.type)
            val head = ex.requestMethod.equals("HEAD", true)
            ex.sendResponseHeaders(reply.status, if (head || reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (!head) ex.responseBody.use { out ->
                val step = if (reply.pause > 0) (reply.body.size + 3) / 4 else reply.body.size
                for (from in reply.body.indices step maxOf(step, 1)) {
                    if (from > 0) { out.flush(); Thread.sleep(reply.pause) }
                    out.write(reply.body, from, minOf(step, reply.body.size - from))
                }
            }
        } finally { ex.close() }
        val entry = LoggedRequest(System.currentTimeMillis(), ex.requestMethod, ex.requestURI.toString(), reply.status, (System.nanoTime() - started) / 1_000_000)
        synchronized(lock) { log += entry; if (log.size > 2000) log.removeAt(0) }
        if (printRequests) println("[stub-api] ${entry.method} ${entry.path} -> ${entry.status} (${entry.millis} ms)")
    }

    private fun route(ex: HttpExchange): Reply {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.path.lowercase().trimEnd('/')
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8").lowercase() to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        if (path.startsWith("/mobile-artwork/")) return artwork(method, ex.requestURI.path.substringAfter("/mobile-artwork/"))
        if (path == "/updates/app.apk") return updateArchive(method)
        if (path.startsWith("/adminTheme/images/users/".lowercase())) {
            // Each user's photo is a picture made from that user's photo name; a name no user has is not found.
            val user = data.users.find { it.photo.isNotEmpty() && path.endsWith("/" + it.photo.lowercase()) } ?: return fail(404, "تصویر پیدا نشد")
            return if (method == "GET" || method == "HEAD") Reply(200, png(Color(user.photo.hashCode() and 0xFFFFFF)), "image/png") else fail(405, "روش درخواست مجاز نیست")
        }
        val api = path.removePrefix("/api/v1/")
        if (api == path) return fail(404, "مسیر پیدا نشد")
        if (api.startsWith("userauthentication/")) {
            val action = api.removePrefix("userauthentication/")
            if (action !in setOf("loginotp", "loginotpconfirmation", "login", "refresh")) return fail(404, "مسیر پیدا نشد")
            if (method != "POST") return fail(405, "روش درخواست مجاز نیست")
            val body = runCatching { JsonParser.parseString(ex.requestBody.readBytes().decodeToString()).asJsonObject }.getOrElse { JsonObject() }
            return when (action) {
                "loginotp" -> loginOtp(body.str("mobile"))
                "loginotpconfirmation" -> confirmOtp(body.str("mobile"), body.str("otp", "code"))
                "login" -> login(body.str("username", "userName", "mobile"), body.str("password"))
                else -> refresh(body.str("refreshToken"))
            }
        }
        val user = authenticate(ex.requestHeaders.getFirst("Authorization")) ?: return fail(401, "توکن دسترسی نامعتبر است یا منقضی شده است")
        val segments = api.split('/')
        return when {
            api == "department" && method == "GET" -> departments(user, query["organizationid"].orEmpty())
            api == "port" && method == "GET" -> ports(user, query["departmentid"].orEmpty())
            api == "event/search" && method == "POST" -> {
                val body = runCatching { JsonParser.parseString(ex.requestBody.readBytes().decodeToString()).asJsonObject }.getOrElse { JsonObject() }
                events(user, body.str("organizationIdEncrypted", "organizationId"), body.get("includeRemoved")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false)
            }
            segments.size == 3 && segments[0] == "port" && segments[2] == "icon" && method == "GET" -> icon(user, ex.requestURI.path.split('/').dropLast(1).last())
            segments.size == 2 && segments[0] == "port" && segments[1] in setOf("seton", "setoff", "toggle", "setpwmpercent") && method == "POST" ->
                command(user, segments[1], query["portid"].orEmpty(), query["percent"], ex.requestHeaders.getFirst("Idempotency-Key"))
            segments.size == 2 && segments[0] == "device-commands" && method == "GET" -> commandStatus(ex.requestURI.path.substringAfterLast('/'))
            else -> fail(404, "مسیر پیدا نشد")
        }
    }

    // ---- sign-in ----

    private fun loginOtp(mobileRaw: String?): Reply {
        val mobile = mobileRaw?.trim().orEmpty()
        if (!mobile.matches(Regex("09[0-9]{9}"))) return fail(400, "شماره موبایل معتبر نیست")
        data.users.find { it.mobile == mobile } ?: return fail(404, "کاربری با این شماره موبایل ثبت نشده است")
        val code = (10000 + random.nextInt(90000)).toString()
        otps[mobile] = Otp(code, System.currentTimeMillis() + otpLifetimeSeconds * 1000)
        println("[stub-api] SMS to $mobile: code $code (valid ${otpLifetimeSeconds}s)")
        return ok(JsonNull.INSTANCE, "کد تأیید ارسال شد")
    }

    private fun confirmOtp(mobileRaw: String?, code: String?): Reply {
        val mobile = mobileRaw?.trim().orEmpty()
        val otp = otps[mobile]
        if (otp == null || otp.expiresAt < System.currentTimeMillis()) {
            otps.remove(mobile)
            return fail(401, "کد تأیید منقضی شده است؛ دوباره درخواست کنید")
        }
        if (otp.code != code?.trim()) {
            if (++otp.attempts >= 5) otps.remove(mobile)
            return fail(401, "کد واردشده صحیح نیست")
        }
        otps.remove(mobile)
        return session(data.users.first { it.mobile == mobile })
    }

    private fun login(username: String?, password: String?): Reply {
        val name = username?.trim().orEmpty()
        val user = data.users.find { (it.mobile == name || it.username.equals(name, true)) && name.isNotEmpty() }
        if (user == null || user.password.isEmpty() || user.password != password) return fail(401, "نام کاربری یا رمز عبور صحیح نیست")
        return session(user)
    }

    private fun refresh(token: String?): Reply {
        val accountId = token?.let { refreshTokens.remove(it) } ?: return fail(401, "نشست منقضی شده است؛ دوباره وارد شوید")
        return session(data.users.find { it.id == accountId } ?: return fail(401, "حساب کاربری پیدا نشد"))
    }

    private fun session(user: User): Reply {
        val now = System.currentTimeMillis() / 1000
        val claims = JsonObject().apply {
            addProperty("sub", user.id); addProperty("AccountId", user.id); addProperty("Mobile", user.mobile)
            addProperty("name", user.name); addProperty("unique_name", user.username.ifEmpty { user.mobile })
            if (user.photo.isNotEmpty()) addProperty("ProfilePhoto", user.photo)
            addProperty("jti", UUID.randomUUID().toString()); addProperty("iat", now); addProperty("exp", now + tokenLifetimeSeconds)
        }
        val unsigned = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        val refresh = b64(ByteArray(32).also(random::nextBytes))
        refreshTokens[refresh] = user.id
        return ok(JsonObject().apply {
            addProperty("token", "$unsigned.${b64(hmac(unsigned))}")
            addProperty("refreshToken", refresh)
            addProperty("expiresIn", tokenLifetimeSeconds)
            add("organizations", JsonArray().apply { user.organizations.mapNotNull(::org).forEach { add(gson.toJsonTree(it)) } })
        })
    }

    private fun authenticate(header: String?): User? {
        val token = header?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim() ?: return null
        val parts = token.split('.')
        if (parts.size != 3 || !MessageDigest.isEqual(b64(hmac("${parts[0]}.${parts[1]}")).toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching { JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject }.getOrNull() ?: return null
        if (claims.get("exp").asLong <= System.currentTimeMillis() / 1000) return null
        return data.users.find { it.id == claims.get("AccountId").asString }
    }

    // ---- organizations' data ----

    private fun org(id: String?) = data.organizations.find { it.id == id }
    private fun dept(id: String?) = data.departments.find { it.id == id }
    private fun allowed(user: User, orgId: String?) = orgId != null && orgId in user.organizations
    private fun denied() = fail(403, "اجازه دسترسی به این سازمان را ندارید")

    private fun departments(user: User, orgId: String): Reply {
        if (orgId.isEmpty() || org(orgId) == null) return ok(JsonArray())
        if (!allowed(user, orgId)) return denied()
        return ok(JsonArray().apply { data.departments.filter { it.organizationId == orgId }.forEach { d ->
            add(JsonObject().apply { addProperty("id", d.id); addProperty("name", d.name); addProperty("category", d.category) })
        } })
    }

    private fun ports(user: User, deptId: String): Reply {
        val dept = dept(deptId) ?: return ok(JsonArray())
        if (!allowed(user, dept.organizationId)) return denied()
        return ok(JsonArray().apply { data.ports.filter { it.departmentId == deptId }.sortedBy { it.number }.forEach { add(portJson(it)) } })
            .run { Reply(status, body, type, headers, portListPauses[deptId] ?: 0) }
    }

    private fun portJson(p: PortData): JsonObject = JsonObject().apply {
        val dept = dept(p.departmentId)
        addProperty("id", p.id); addProperty("displayName", p.displayName); addProperty("number", p.number)
        addProperty("isOn", p.isOn); addProperty("isOutput", p.isOutput); addProperty("isPwm", p.pwm); addProperty("pwmValue", p.pwmValue)
        addProperty("isAttached", p.isAttached); addProperty("portMode", PORT_MODES.indexOf(p.mode.uppercase()).coerceAtLeast(0))
        addProperty("autoReverseMillisecond", p.autoReverseMillisecond); addProperty("currentTime", System.currentTimeMillis())
        addProperty("description", p.description); addProperty("category", p.category)
        addProperty("organizationName", org(dept?.organizationId)?.name.orEmpty()); addProperty("departmentName", dept?.name.orEmpty())
        addProperty("departmentId", p.departmentId); addProperty("stableKey", p.stableKey ?: "controller-${p.id}")
        addProperty("connectionStatus", p.connectionStatus); addProperty("lastSeen", Instant.now().toString())
    }

    private fun events(user: User, orgId: String?, includeRemoved: Boolean): Reply {
        if (orgId.isNullOrEmpty() || org(orgId) == null) return ok(JsonArray())
        if (!allowed(user, orgId)) return denied()
        return ok(JsonArray().apply { data.events.filter { it.organizationId == orgId && (includeRemoved || !it.removed) }.forEach { e ->
            add(JsonObject().apply {
                addProperty("id", e.id); addProperty("name", e.name); addProperty("organizationIdEncrypted", e.organizationId)
                addProperty("organizationName", org(orgId)?.name); addProperty("status", e.status); addProperty("isManual", e.isManual)
                addProperty("startDate", e.startDate); addProperty("startTime", e.startTime); addProperty("endDate", e.endDate)
                addProperty("endTime", e.endTime); addProperty("durationSeconds", e.durationSeconds); addProperty("triggerEventName", e.triggerEventName)
            })
        } })
    }

    private fun userPort(user: User, portId: String): Pair<PortData?, Reply?> {
        val p = data.ports.find { it.id.equals(portId, true) } ?: return null to fail(404, "پورت پیدا نشد")
        return if (allowed(user, dept(p.departmentId)?.organizationId)) p to null else null to denied()
    }

    private fun icon(user: User, portId: String): Reply {
        val (p, error) = userPort(user, portId)
        if (p == null) return error!!
        // "icon" is the field PortIconData reads; "type" is the same value under another name.
        return ok(JsonObject().apply { addProperty("icon", p.icon); addProperty("type", p.icon) })
    }

    // ---- port commands ----

    private fun command(user: User, action: String, portId: String, percentRaw: String?, key: String?): Reply {
        if (key.isNullOrBlank()) return fail(400, "سرآیند Idempotency-Key الزامی است")
        val request = "$action|${portId.lowercase()}|${percentRaw.orEmpty()}|${user.id}"
        idempotency[key]?.let { (seen, answer) ->
            return if (seen == request) ok(answer) else fail(409, "این Idempotency-Key برای درخواست دیگری به کار رفته است")
        }
        val (p, error) = userPort(user, portId)
        if (p == null) return error!!
        var percent = 0
        if (action == "setpwmpercent") {
            if (!p.pwm) return fail(400, "این پورت PWM نیست")
            percent = percentRaw?.toIntOrNull()?.takeIf { it in 0..100 } ?: return fail(400, "درصد باید بین ۰ تا ۱۰۰ باشد")
        }
        // Only a working controller applies the change; a failing or silent one leaves the port as it was.
        if (p.controller == "ok") when (action) {
            "seton" -> p.isOn = true
            "setoff" -> p.isOn = false
            "toggle" -> p.isOn = !p.isOn
            else -> { p.pwmValue = Math.round(percent * 255 / 100f); p.isOn = percent > 0 }
        }
        val expected = portJson(p).apply { if (action == "toggle" && p.controller != "ok") addProperty("isOn", !p.isOn) }
        val cmd = Command(UUID.randomUUID().toString(), p.id, p.controller, System.currentTimeMillis())
        commands[cmd.id] = cmd
        val answer = JsonObject().apply {
            add("commandIds", JsonArray().apply { add(cmd.id) }); addProperty("commandId", cmd.id); add("port", expected)
        }
        idempotency[key] = request to answer
        return ok(answer, "فرمان ارسال شد")
    }

    private fun commandStatus(id: String): Reply {
        val cmd = commands[id] ?: return fail(404, "فرمان پیدا نشد")
        val age = System.currentTimeMillis() - cmd.createdAt
        val (status, success, message) = when {
            cmd.controller == "silent" && silentExpiryMillis > 0 && age >= silentExpiryMillis -> Triple("expired", false, "کنترلر پاسخی نداد")
            cmd.controller == "silent" || age < commandDelayMillis -> Triple("pending", null, "در انتظار پاسخ کنترلر")
            cmd.controller == "fail" -> Triple("failed", false, "کنترلر فرمان را اجرا نکرد")
            else -> Triple("confirmed", true, "فرمان توسط کنترلر اجرا شد")
        }
        return ok(JsonObject().apply {
            addProperty("commandId", cmd.id); addProperty("status", status); addProperty("success", success); addProperty("message", message)
        })
    }

    // ---- artwork and update archive ----

    private fun artwork(method: String, rest: String): Reply {
        if (method != "GET" && method != "HEAD") return fail(405, "روش درخواست مجاز نیست")
        if (rest == "manifest.json") return Reply(200, JsonObject().apply {
            addProperty("schemaVersion", "1")
            add("images", JsonObject().apply { manifest.forEach { (key, e) -> add(key, JsonObject().apply {
                addProperty("type", e.type); addProperty("sha256", e.sha256); addProperty("extension", e.ext)
                addProperty("size", e.size); addProperty("path", "objects/${e.file}")
            }) } })
        }.toString().toByteArray())
        val bytes = objects[rest.removePrefix("objects/")]?.takeIf { rest.startsWith("objects/") } ?: return Reply(404, ByteArray(0), "text/plain")
        return Reply(200, bytes, "image/png")
    }

    private fun updateArchive(method: String): Reply {
        if (method != "GET" && method != "HEAD") return fail(405, "روش درخواست مجاز نیست")
        val (bytes, etag, modified) = update ?: return Reply(404, ByteArray(0), "text/plain")
        return Reply(200, bytes, "application/vnd.android.package-archive", mapOf(
            "ETag" to etag, "Content-Length" to bytes.size.toString(),
            "Last-Modified" to DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(modified).atOffset(ZoneOffset.UTC)),
        ), pause = updatePauseMillis)
    }

    // ---- helpers ----

    private fun ok(value: JsonElement, message: String = "عملیات با موفقیت انجام شد") = envelope(200, value, true, message, JsonNull.INSTANCE)

    private fun fail(status: Int, message: String) = envelope(status, JsonNull.INSTANCE, false, message, JsonArray().apply { add(message) })

    private fun envelope(status: Int, value: JsonElement, success: Boolean, message: String, errors: JsonElement) = Reply(status, JsonObject().apply {
        add("data", value)
        add("status", JsonObject().apply { addProperty("success", success); addProperty("message", message); addProperty("code", status) })
        add("errors", errors)
    }.let { gson.newBuilder().serializeNulls().create().toJson(it) }.toByteArray())

    private fun JsonObject.str(vararg keys: String): String? = keys.asSequence().flatMap { sequenceOf(it, it.replaceFirstChar(Char::uppercase)) }
        .mapNotNull { get(it)?.takeIf { v -> v.isJsonPrimitive }?.asString }.firstOrNull()

    private fun hmac(text: String): ByteArray = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(data.secret.toByteArray(), "HmacSHA256")) }.doFinal(text.toByteArray())

    companion object {
        val PORT_MODES = listOf("SWITCH", "TIMED_SWITCH", "PUSH_BUTTON", "TOGGLE") // data/PortMode.kt order
        val ARTWORK_TYPES = listOf("light", "door", "garage", "lock", "socket", "fan", "curtain", "water", "heat", "garden", "camera", "device")

        /** -Dstub.data=..., else stubs/data.json under the working directory (or its parents). */
        fun defaultDataFile(): File {
            System.getProperty("stub.data")?.let { return File(it) }
            var dir: File? = File("").absoluteFile
            while (dir != null) {
                File(dir, "stubs/data.json").takeIf { it.isFile }?.let { return it }
                dir = dir.parentFile
            }
            throw IllegalStateException("stubs/data.json not found above ${File("").absolutePath}; pass -Dstub.data=...")
        }

        fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        /** A small solid-colour PNG with a lighter inner square. */
        fun png(color: Color, size: Int = 48): ByteArray {
            val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { this.color = color; fillRect(0, 0, size, size); this.color = color.brighter(); fillRect(size / 4, size / 4, size / 2, size / 2); dispose() }
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        /** Usage: StubApiServer [--port N] [--data data.json] [--apk update.apk] [--token-lifetime S] [--command-delay MS] */
        @JvmStatic fun main(args: Array<String>) {
            System.setProperty("java.awt.headless", "true")
            val opts = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0].removePrefix("--") to it[1] }
            val stub = StubApiServer(opts["data"]?.let(::File) ?: defaultDataFile())
            opts["token-lifetime"]?.let { stub.tokenLifetimeSeconds = it.toLong() }
            opts["command-delay"]?.let { stub.commandDelayMillis = it.toLong() }
            opts["apk"]?.let { stub.setUpdateArchive(File(it).readBytes()) }
            stub.start(opts["port"]?.toInt() ?: 18765)
            println("[stub-api] stand-in API server (not the vendor's) on ${stub.url} with data ${stub.dataFile}")
            Thread.currentThread().join()
        }
    }
}
