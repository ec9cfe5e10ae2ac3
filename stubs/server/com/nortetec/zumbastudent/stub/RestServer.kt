/*
 * A small working stand-in for the app's REST server (Constants.HOST = BASE_HOST/api/v1), for the
 * tests and the start. JDK HttpServer on 127.0.0.1 at a free port, seeded from stubs/server/data.json
 * (or the file named by the system property zumba.server.data); every reply is computed from that
 * data and the request: accounts and API keys, Facebook accounts, reset tokens, class types
 * registered per user by code, songs, covers, TV shows, languages and their strings. It also serves
 * the images (PNGs of the listed size) and song files (short WAV tones) its data names, under /files/.
 * Point the app at it with -Dzumba.base_host=<baseUrl>.
 */
package com.nortetec.zumbastudent.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

class RestServer private constructor(private val dataFile: File, port: Int) {

    class Account(val id: Long, val email: String, var password: String?, val firstName: String?, val lastName: String?)
    class FacebookAccount(val id: String, val token: String, val email: String?, var userId: Long?)
    class UpcCode(val code: String, val classTypeId: Long, var usedBy: Long?)

    /**
     * An error reply: the HTTP status and its JSON body (code, error, maybe details).
     */
    private class Fail(val status: Int, val body: Map<String, Any?>) : Exception(body["error"]?.toString()) {
        constructor(status: Int, code: String, error: String) : this(status, mapOf("code" to code, "error" to error))
    }

    private class Request(val method: String, path: String, val query: Map<String, String>,
                          val body: Map<String, Any?>, val auth: String?) {
        val segments = path.removePrefix(API_PATH).trim('/').split('/')
        val language get() = query["language"] ?: "en"
        fun matches(m: String, vararg parts: String) = method == m && segments == parts.toList()
        fun text(name: String) = body[name]?.toString() ?: ""
        fun int(name: String, default: Int) = query[name]?.toIntOrNull() ?: default
    }

    private val lock = Any()
    private val executor = Executors.newCachedThreadPool { Thread(it, "rest-server").apply { isDaemon = true } }
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /**
     * http://127.0.0.1:PORT, the value for the zumba.base_host property.
     */
    val baseUrl: String

    private var classTypes = listOf<Map<String, Any?>>()
    private var tvShows = listOf<Map<String, Any?>>()
    private var languages = listOf<MutableMap<String, Any?>>()
    private val imageSizes = HashMap<String, Pair<Int, Int>>()
    private val songFiles = HashSet<String>()
    private val fileCache = ConcurrentHashMap<String, ByteArray>()

    private val accounts = ArrayList<Account>()
    private val facebookAccounts = ArrayList<FacebookAccount>()
    private val codes = ArrayList<UpcCode>()
    private val apiKeys = LinkedHashMap<String, Long>()
    private val resetTokens = LinkedHashMap<String, Long>()
    private val mails = ArrayList<Pair<String, String>>()
    private val requestLog = ArrayList<String>()

    init {
        reset()
        http.executor = executor
        http.createContext("/") { handle(it) }
        http.start()
        baseUrl = "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    /**
     * Back to the seed data: accounts, codes and links as in the data file; no API keys, reset
     * tokens, mails or logged requests.
     */
    fun reset() = synchronized(lock) {
        @Suppress("UNCHECKED_CAST")
        val data = Json.parse(dataFile.readText()) as Map<String, Any?>
        accounts.clear()
        data.list("users").mapTo(accounts) {
            Account(it.long("id")!!, it.str("email")!!, it.str("password"), it.str("first_name"), it.str("last_name"))
        }
        facebookAccounts.clear()
        data.list("facebook_accounts").mapTo(facebookAccounts) {
            FacebookAccount(it.str("id")!!, it.str("token")!!, it.str("email"), it.long("user_id"))
        }
        codes.clear()
        data.list("upc_codes").mapTo(codes) { UpcCode(it.str("code")!!, it.long("class_type_id")!!, it.long("used_by")) }
        classTypes = data.list("class_types")
        tvShows = data.list("tv_shows")
        languages = data.list("languages").map { LinkedHashMap(it) }
        imageSizes.clear()
        (classTypes.flatMap { it.list("api_thumbnail") + it.list("api_cover") } + tvShows.mapNotNull { it.obj("thumbnail") })
            .forEach { imageSizes[it.str("file")!!] = it.long("width")!!.toInt() to it.long("height")!!.toInt() }
        songFiles.clear()
        classTypes.flatMap { it.list("songs") }.mapTo(songFiles) { it.str("file")!! }
        apiKeys.clear()
        resetTokens.clear()
        mails.clear()
        requestLog.clear()
    }

    // ---- read access for tests ----

    fun account(email: String): Account? = synchronized(lock) { accountByEmail(email) }

    fun apiKeysOf(email: String): List<String> = synchronized(lock) {
        val id = accountByEmail(email)?.id
        apiKeys.filterValues { it == id }.keys.toList()
    }

    fun registeredClassIds(email: String): Set<Long> = synchronized(lock) {
        val id = accountByEmail(email)?.id
        codes.filter { it.usedBy != null && it.usedBy == id }.map { it.classTypeId }.toSet()
    }

    /**
     * E-mail of the user who used the code, or null while it is free.
     */
    fun codeUsedBy(code: String): String? = synchronized(lock) {
        codes.find { it.code == code }?.usedBy?.let { id -> accounts.find { it.id == id }?.email }
    }

    /**
     * The account a Facebook account is linked to.
     */
    fun facebookUser(facebookId: String): Account? = synchronized(lock) {
        facebookAccounts.find { it.id == facebookId }?.userId?.let { id -> accounts.find { it.id == id } }
    }

    /**
     * The reset links mailed to this address, oldest first.
     */
    fun resetLinksOf(email: String): List<String> = synchronized(lock) {
        mails.filter { it.first.equals(email, true) }.map { it.second }
    }

    /**
     * Reset tokens not yet used for this address.
     */
    fun resetTokensOf(email: String): List<String> = synchronized(lock) {
        val id = accountByEmail(email)?.id
        resetTokens.filterValues { it == id }.keys.toList()
    }

    /**
     * "METHOD /path?query" of every request since start or reset.
     */
    val requests: List<String> get() = synchronized(lock) { requestLog.toList() }

    /**
     * Changes one string of a language and moves its last_modified_date on.
     */
    fun setString(language: String, name: String, value: String) = synchronized(lock) {
        val lang = languages.first { it["code"] == language }
        @Suppress("UNCHECKED_CAST")
        lang["strings"] = LinkedHashMap(lang["strings"] as Map<String, Any?>).apply { put(name, value) }
        lang["last_modified_date"] = ((lang["last_modified_date"] as? Number)?.toDouble() ?: 0.0) + 1
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            val uri = ex.requestURI
            synchronized(lock) { requestLog += "${ex.requestMethod} $uri" }
            if (uri.path.startsWith(FILES_PATH)) return serveFile(ex, uri.path.removePrefix(FILES_PATH))
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            @Suppress("UNCHECKED_CAST")
            val body = if (text.isBlank()) emptyMap() else Json.parse(text) as? Map<String, Any?> ?: emptyMap()
            val request = Request(ex.requestMethod, uri.path, parseQuery(uri.rawQuery), body,
                ex.requestHeaders.getFirst("Authorization"))
            val (status, reply) = try {
                200 to synchronized(lock) { route(request) }
            } catch (f: Fail) {
                f.status to f.body
            }
            send(ex, status, "application/json; charset=utf-8", Json.write(reply).toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "application/json; charset=utf-8",
                Json.write(mapOf("code" to "server_error", "error" to e.toString())).toByteArray())
        }
    }

    private fun route(r: Request): Any? {
        val s = r.segments
        return when {
            r.matches("GET", "languages") -> languages.map { it.pick("code", "name", "last_modified_date") }
            r.matches("GET", "languages", "strings") ->
                (languages.find { it["code"] == r.language } ?: throw Fail(404, "not_found", "Unknown language ${r.language}"))["strings"]
            r.matches("POST", "users", "login") -> login(r)
            r.matches("POST", "users", "login_facebook") -> loginFacebook(r)
            r.matches("POST", "users", "sign_up") -> signUp(r)
            r.matches("POST", "users", "sign_up_facebook") -> signUpFacebook(r)
            r.matches("POST", "users", "logout") -> {
                requireUser(r)
                apiKeys.remove(r.auth!!.trim())
                mapOf("message" to "You have signed out")
            }
            r.matches("POST", "users", "reset_password") -> resetPassword(r)
            r.matches("POST", "users", "change_password") -> changePassword(r)
            r.matches("GET", "class_types") -> optionalUser(r).let { user -> classTypes.map { classJson(it, user, r.language, false) } }
            r.method == "GET" && s.size == 2 && s[0] == "class_types" -> classJson(classType(s[1]), optionalUser(r), r.language, true)
            r.method == "GET" && s.size == 3 && s[0] == "class_types" && s[2] == "media" -> media(r, classType(s[1]))
            r.matches("POST", "upc_codes", "activate") -> activate(r)
            r.matches("GET", "tv_shows") -> {
                optionalUser(r)
                page(tvShows, r).map {
                    it.pick("id", "video_id", "duration_sec") + mapOf("name" to localized(it["name"], r.language),
                        "thumbnails" to mapOf("image" to image(it.obj("thumbnail"))))
                }
            }
            else -> throw Fail(404, "not_found", "No such endpoint: ${r.method} /${s.joinToString("/")}")
        }
    }

    // ---- accounts ----

    private fun accountByEmail(email: String) = accounts.find { it.email.equals(email.trim(), true) }

    /**
     * The key's user; no key at all is an anonymous request, an unknown key is a 401.
     */
    private fun optionalUser(r: Request): Account? {
        val key = r.auth?.trim().orEmpty()
        if (key.isEmpty()) return null
        val id = apiKeys[key] ?: throw Fail(401, "unauthorized", "Your session has expired, please sign in again")
        return accounts.first { it.id == id }
    }

    private fun requireUser(r: Request) = optionalUser(r) ?: throw Fail(401, "unauthorized", "Please sign in")

    private fun session(user: Account): Map<String, Any?> {
        val key = newToken()
        apiKeys[key] = user.id
        val userJson = mapOf("id" to user.id, "email" to user.email, "first_name" to user.firstName,
            "last_name" to user.lastName, "avatar" to null)
        return mapOf("user" to userJson, "api_key" to key)
    }

    private fun login(r: Request): Any? {
        val user = accountByEmail(r.text("email"))?.takeIf { it.password != null && it.password == r.text("password") }
            ?: throw Fail(401, "auth_error", "Invalid e-mail or password")
        return session(user)
    }

    private fun loginFacebook(r: Request): Any? {
        val facebook = facebookAccounts.find { it.token == r.text("token") }
            ?: throw Fail(401, "auth_social_error", "Facebook could not confirm this sign-in")
        val user = accounts.find { it.id == facebook.userId }
            ?: throw Fail(401, "auth_social_error", "No account is linked to this Facebook account yet, please sign up with Facebook first")
        return session(user)
    }

    /**
     * Refusals come in a 200 body (code validation_error or user_exists), as the app reads them.
     */
    private fun signUp(r: Request): Any? {
        val email = r.text("email").trim()
        val password = r.text("password")
        validation("email" to emailErrors(email), "password" to passwordErrors(password))?.let { return it }
        if (accountByEmail(email) != null) return mapOf("code" to "user_exists", "error" to "Email has already been taken")
        return session(Account(nextUserId(), email, password, null, null).also { accounts += it })
    }

    /**
     * Links the Facebook account uid to the user with this e-mail (created when there is none);
     * refusals are 422 validation_error.
     */
    private fun signUpFacebook(r: Request): Any? {
        val email = r.text("email").trim()
        val facebook = facebookAccounts.find { it.id == r.text("uid") }
        validation("email" to emailErrors(email), "uid" to if (facebook == null) listOf("is not a Facebook account") else emptyList())
            ?.let { throw Fail(422, it) }
        val user = accounts.find { it.id == facebook!!.userId } ?: accountByEmail(email)
            ?: Account(nextUserId(), email, null, null, null).also { accounts += it }
        facebook!!.userId = user.id
        return session(user)
    }

    private fun resetPassword(r: Request): Any? {
        val email = r.text("email").trim()
        val user = accountByEmail(email) ?: throw Fail(404, "not_found", "No account uses this e-mail")
        val token = newToken()
        resetTokens[token] = user.id
        val link = "$baseUrl$RESET_PATH?reset_password_token=$token"
        mails += email to link
        // No e-mail is sent here: the link is only added to mails, where resetLinksOf reads it,
        // and printed to standard output, even though the reply says instructions were sent.
        println("[RestServer] mail to $email: reset your password at $link")
        return mapOf("message" to "We have sent reset instructions to $email")
    }

    /**
     * Sets the password of the token's user; the token and the user's API keys are dropped.
     */
    private fun changePassword(r: Request): Any? {
        val id = resetTokens[r.text("reset_password_token")]
            ?: throw Fail(422, "invalid_token", "This reset link is invalid or has already been used")
        val password = r.text("password")
        validation("password" to passwordErrors(password))?.let { throw Fail(422, it) }
        accounts.first { it.id == id }.password = password
        resetTokens.values.removeIf { it == id }
        apiKeys.values.removeIf { it == id }
        return mapOf("message" to "Your password has been changed")
    }

    private fun emailErrors(email: String) = when {
        email.isEmpty() -> listOf("can't be blank")
        !EMAIL.matches(email) -> listOf("is invalid")
        else -> emptyList()
    }

    private fun passwordErrors(password: String) =
        if (password.length < MIN_PASSWORD) listOf("is too short (minimum is $MIN_PASSWORD characters)") else emptyList()

    /**
     * A validation_error body for the fields that have errors, or null when none has.
     */
    private fun validation(vararg fields: Pair<String, List<String>>): Map<String, Any?>? {
        val details = fields.filter { it.second.isNotEmpty() }.toMap()
        if (details.isEmpty()) return null
        val error = details.entries.joinToString("; ") { "${it.key.replaceFirstChar { c -> c.uppercase() }} ${it.value.first()}" }
        return mapOf("code" to "validation_error", "error" to error, "details" to details)
    }

    // ---- classes, codes, songs ----

    private fun classType(id: Any): Map<String, Any?> =
        classTypes.find { it.long("id").toString() == id.toString() } ?: throw Fail(404, "not_found", "No class type $id")

    private fun isRegistered(user: Account?, classId: Long?) =
        user != null && codes.any { it.classTypeId == classId && it.usedBy == user.id }

    private fun classJson(c: Map<String, Any?>, user: Account?, language: String, cover: Boolean): Map<String, Any?> =
        linkedMapOf("id" to c["id"], "name" to localized(c["name"], language), "status" to c["status"],
            "media_count" to c.list("songs").size, "is_registered" to isRegistered(user, c.long("id")),
            "is_auth_user" to (user != null), "api_thumbnail" to c.list("api_thumbnail").map { image(it) })
            .apply { if (cover) put("api_cover", c.list("api_cover").map { image(it) }) }

    private fun media(r: Request, c: Map<String, Any?>): Any? {
        val user = requireUser(r)
        if (!isRegistered(user, c.long("id"))) {
            throw Fail(403, "not_registered", "Unlock this class with the code from its box first")
        }
        val songs = c.list("songs")
        return mapOf("total_count" to songs.size, "page" to r.int("page", 1), "per_page" to perPage(r),
            "media" to page(songs, r).map { it.pick("id", "name", "duration_sec") + ("url" to fileUrl(it.str("file"))) })
    }

    /**
     * Codes compare without case, spaces or dashes, so masked input matches. Each code works once.
     */
    private fun activate(r: Request): Any? {
        val user = requireUser(r)
        val typed = normalize(r.text("upc_code"))
        val code = codes.find { typed.isNotEmpty() && normalize(it.code) == typed }
            ?: throw Fail(422, "invalid_upc_code", "This code is not valid")
        if (code.usedBy != null) throw Fail(422, "upc_code_used", "This code has already been used")
        code.usedBy = user.id
        return mapOf("upc_code" to code.code, "class_type" to classJson(classType(code.classTypeId), user, r.language, false))
    }

    private fun normalize(code: String) = code.filter { it.isLetterOrDigit() }.uppercase()

    private fun perPage(r: Request) = r.int("per_page", MAX_PER_PAGE).coerceIn(1, MAX_PER_PAGE)

    private fun <T> page(list: List<T>, r: Request): List<T> =
        list.drop((r.int("page", 1).coerceAtLeast(1) - 1) * perPage(r)).take(perPage(r))

    // ---- files ----

    private fun fileUrl(name: String?) = "$baseUrl$FILES_PATH$name"

    private fun image(m: Map<String, Any?>?) = m?.let { mapOf("url" to fileUrl(it.str("file")), "width" to it["width"], "height" to it["height"]) }

    private fun serveFile(ex: HttpExchange, name: String) {
        val size = imageSizes[name]
        val bytes = when {
            size != null -> fileCache.getOrPut(name) { png(size.first, size.second, name.hashCode()) }
            name in songFiles -> fileCache.getOrPut(name) { wav() }
            else -> return send(ex, 404, "application/json; charset=utf-8",
                Json.write(mapOf("code" to "not_found", "error" to "No file $name")).toByteArray())
        }
        send(ex, 200, if (size != null) "image/png" else "audio/wav", bytes)
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Cache-Control", "no-store")
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", bytes.size.toString())
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        ex.close()
    }

    private fun nextUserId() = (accounts.maxOfOrNull { it.id } ?: 0) + 1

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    companion object {
        const val API_PATH = "/api/v1"
        const val FILES_PATH = "/files/"
        /**
         * Path of the mailed reset link: BASE_HOST/reset-password?reset_password_token=TOKEN.
         */
        const val RESET_PATH = "/reset-password"
        private const val MIN_PASSWORD = 6
        private const val MAX_PER_PAGE = 100
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        /**
         * The zumba.server.data property, else stubs/server/data.json under Maven's basedir (or
         * the working directory).
         */
        fun defaultDataFile(): File = System.getProperty("zumba.server.data")?.let { File(it) }
            ?: File(System.getProperty("basedir") ?: ".", "stubs/server/data.json")

        @JvmStatic
        @JvmOverloads
        fun start(dataFile: File = defaultDataFile(), port: Int = 0): RestServer = RestServer(dataFile, port)

        private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { val kv = it.split('=', limit = 2); decode(kv[0]) to decode(kv.getOrElse(1) { "" }) }

        private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

        private fun localized(value: Any?, language: String): Any? =
            (value as? Map<*, *>)?.let { it[language] ?: it["en"] ?: it.values.firstOrNull() } ?: value

        /**
         * A w x h PNG: a horizontal colour ramp seeded by the file name.
         */
        private fun png(w: Int, h: Int, seed: Int): ByteArray {
            val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val base = seed and 0x7f7f7f
            image.setRGB(0, 0, w, h, IntArray(w * h) { base + (it % w) * 0x7f / w }, 0, w)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        /**
         * One second of a 440 Hz tone, 8 kHz 8-bit mono WAV.
         */
        private fun wav(): ByteArray {
            val rate = 8000
            val buffer = ByteBuffer.allocate(44 + rate).order(ByteOrder.LITTLE_ENDIAN)
            buffer.put("RIFF".toByteArray()).putInt(36 + rate).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
                .put("data".toByteArray()).putInt(rate)
            for (i in 0 until rate) buffer.put((128 + 60 * sin(2 * PI * 440 * i / rate)).toInt().toByte())
            return buffer.array()
        }

        @Suppress("UNCHECKED_CAST")
        private fun Map<String, Any?>.list(key: String) = (this[key] as? List<*>).orEmpty().map { it as Map<String, Any?> }

        @Suppress("UNCHECKED_CAST")
        private fun Map<String, Any?>.obj(key: String) = this[key] as? Map<String, Any?>

        private fun Map<String, Any?>.str(key: String) = this[key]?.toString()

        private fun Map<String, Any?>.long(key: String) = (this[key] as? Number)?.toLong()

        private fun Map<String, Any?>.pick(vararg keys: String): Map<String, Any?> = keys.associateWith { this[it] }
    }
}
