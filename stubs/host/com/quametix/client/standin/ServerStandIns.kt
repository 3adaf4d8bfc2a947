/*
 * Stand-ins for the two servers the client talks to, served over HTTPS on 127.0.0.1:443 (the
 * build maps the code's host names to this machine and makes the key and the trust store):
 * - the private API and sign-in server: /api/v1/auth/login accepts the accounts it is started with
 *   and answers unpaid with a fresh access token (a wrong password gets 401 without a message);
 *   /api/v1/version answers the configured mobile_latest_version; /api/v1/market/private-upload
 *   takes only a bearer token it issued (else 401), keeps the orders, answers inserted_count, and
 *   past its upload rate answers 429 with Retry-After; /api/v1/client/diagnostics keeps what it gets.
 * - the public ingest server: GET /pow hands out a random key and wanted bit pattern; POST
 *   /pow/marketorders.ingest checks the solution (the bits of the hex text of SHA-256 over
 *   "aod^" + solution + "^" + key must start with the pattern) and keeps the orders of natsmsg.
 */
package com.quametix.client.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class ServerStandIns(
    private val accounts: Map<String, String>,
    @Volatile var mobileLatestVersion: String = "1.0.4",
) : AutoCloseable {
    private val issuedTokens = ConcurrentHashMap.newKeySet<String>()
    private val powKeys = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    val privateOrders = CopyOnWriteArrayList<JSONObject>()
    val privateUploadTokens = CopyOnWriteArrayList<String>()
    val diagnostics = CopyOnWriteArrayList<JSONObject>()
    val publicOrders = CopyOnWriteArrayList<JSONObject>()

    /** At most this many private uploads are taken in each window of rateWindowSeconds. */
    @Volatile var uploadsPerWindow = Int.MAX_VALUE
    @Volatile var rateWindowSeconds = 1L
    private var windowStartMs = 0L
    private var uploadsInWindow = 0

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/api/v1/auth/login") { respond(it, login(body(it))) }
        createContext("/api/v1/version") { respond(it, 200 to JSONObject().put("mobile_latest_version", mobileLatestVersion)) }
        createContext("/api/v1/market/private-upload") { respond(it, privateUpload(it)) }
        createContext("/api/v1/client/diagnostics") { diagnostics += JSONObject(body(it)); respond(it, 200 to JSONObject()) }
        createContext("/pow/marketorders.ingest") { respond(it, ingest(form(body(it)))) }
        createContext("/pow") { respond(it, 200 to newChallenge()) }
        start()
    }

    /** Forgets every token it issued, as after a server restart: uploads then get 401. */
    fun forgetTokens() = issuedTokens.clear()

    private fun login(request: String): Pair<Int, JSONObject?> {
        val json = JSONObject(request)
        val username = json.optString("username")
        if (accounts[username] == null || accounts[username] != json.optString("password")) return 401 to null
        val token = UUID.randomUUID().toString()
        issuedTokens += token
        return 200 to JSONObject()
            .put("is_valid", true).put("is_premium", false).put("remaining_days", 0)
            .put("username", username).put("access_token", token).put("token_type", "Bearer")
    }

    private fun privateUpload(exchange: HttpExchange): Pair<Int, JSONObject?> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in issuedTokens) return 401 to null
        synchronized(this) {
            val now = System.currentTimeMillis()
            if (now - windowStartMs >= rateWindowSeconds * 1000) { windowStartMs = now; uploadsInWindow = 0 }
            if (++uploadsInWindow > uploadsPerWindow) {
                exchange.responseHeaders.add("Retry-After", rateWindowSeconds.toString())
                return 429 to null
            }
        }
        val orders = JSONObject(body(exchange)).getJSONArray("orders")
        for (i in 0 until orders.length()) privateOrders += orders.getJSONObject(i)
        privateUploadTokens += token
        return 200 to JSONObject().put("success", true).put("inserted_count", orders.length())
    }

    private fun newChallenge(): JSONObject {
        val key = UUID.randomUUID().toString().replace("-", "")
        // The pattern is the leading bits of two random hex characters, so some hash text has it.
        val hex = "%02x".format(random.nextInt(256))
        val wanted = bits(hex).take(8 + random.nextInt(9))
        powKeys[key] = wanted
        return JSONObject().put("key", key).put("wanted", wanted)
    }

    private fun ingest(form: Map<String, String>): Pair<Int, JSONObject?> {
        val key = form["key"].orEmpty()
        val wanted = powKeys.remove(key) ?: return 400 to null
        if (!isSolution(key, form["solution"].orEmpty(), wanted)) return 400 to null
        val orders = JSONObject(form["natsmsg"].orEmpty()).getJSONArray("Orders")
        for (i in 0 until orders.length()) publicOrders += orders.getJSONObject(i)
        return 200 to JSONObject()
    }

    override fun close() = server.stop(0)

    companion object {
        fun isSolution(key: String, solution: String, wanted: String): Boolean {
            val hash = MessageDigest.getInstance("SHA-256").digest("aod^$solution^$key".toByteArray())
            return bits(hash.joinToString("") { "%02x".format(it) }).startsWith(wanted)
        }

        private fun bits(text: String) = text.map { it.code.toString(2).padStart(8, '0') }.joinToString("")

        private fun body(exchange: HttpExchange) = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

        private fun form(body: String) = body.split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

        private fun respond(exchange: HttpExchange, answer: Pair<Int, JSONObject?>) {
            val bytes = answer.second?.toString()?.toByteArray() ?: ByteArray(0)
            exchange.sendResponseHeaders(answer.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
            exchange.close()
        }

        private fun sslContext(): SSLContext {
            val password = "stand-in".toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply {
                FileInputStream(System.getProperty("stand.in.keystore")).use { load(it, password) }
            }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }
    }
}
