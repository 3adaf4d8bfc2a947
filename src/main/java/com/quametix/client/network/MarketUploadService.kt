/*
 * Sends captured market orders to two destinations: a configurable private API that takes a token,
 * and a public ingestion endpoint that first requires a proof-of-work solution. The private path
 * rebuilds its JSON payload on each of up to three attempts. It refreshes the session at most once
 * after a 401. It turns a 429 Retry-After into a shared deadline that later private uploads wait
 * out under one lock. When the private path fails, it logs the error and passes it to the
 * diagnostics call, which drops repeats of the same message. All requests share one OkHttp client,
 * and both upload paths use the same order-to-JSON conversion.
 */
package com.quametix.client.network

import com.quametix.client.logging.LogRepository
import com.quametix.client.model.LicenseStatus
import com.quametix.client.model.MarketStats
import com.quametix.client.model.RawMarketOrder
import com.quametix.client.model.UserCredentials
import com.quametix.client.network.pow.PowSolver
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Marketi sunucuya (özel veri) ve AODP'ye (public) yükler.
 */
class MarketUploadService {

    /**
     * Every request here runs synchronously on the caller's thread, so these timeouts bound how
     * long one call can block.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .build()

    private val powSolver = PowSolver()

    /**
     * Guards rateLimitUntilMs. Because the sleep happens while this lock is held, concurrent
     * private uploads queue behind one another until the deadline passes.
     */
    private val uploadPaceLock = Any()

    /**
     * Wall-clock time in milliseconds before which no private upload is sent. A value of 0 or any
     * past time means no wait.
     */
    private var rateLimitUntilMs = 0L

    /**
     * Maps "category:message" to the time in milliseconds it was last reported. Being concurrent,
     * it can be touched from several upload threads.
     */
    private val recentDiagnostics = ConcurrentHashMap<String, Long>()

    /**
     * Returns at once when the deadline has passed. Otherwise it sleeps the remaining time and can
     * throw InterruptedException, which uploadPrivateOrders catches.
     */
    private fun waitForUploadSlot() {
        synchronized(uploadPaceLock) {
            val waitMs = rateLimitUntilMs - System.currentTimeMillis()
            if (waitMs > 0) {
                Thread.sleep(waitMs)
            }
        }
    }


    /**
     * Özel veriyi sunucuya yükler: /api/v1/market/private-upload
     * @param onUnauthorizedRefresh HTTP 401 alındığında bir kez çağrılır; geçerli bir lisans dönerse yükleme tekrar denenir.
     */
    fun uploadPrivateOrders(
        orders: List<RawMarketOrder>,
        stats: MarketStats,
        license: LicenseStatus?,
        credentials: UserCredentials?,
        onUnauthorizedRefresh: ((String) -> LicenseStatus?)? = null,
        isAuthBlocked: ((String) -> Boolean)? = null,
    ): Boolean {
        // Falls back to the default host when credentials or apiUrl are missing or blank. Trailing
        // slashes are trimmed so the path is not doubled.
        val baseUrl = credentials?.apiUrl?.takeIf { it.isNotBlank() } ?: "https://www.market-api.example"
        val endpoint = "${baseUrl.trimEnd('/')}/api/v1/market/private-upload"
        // Twelve hex characters, fixed for all attempts, so every retry sends the same X-Upload-Id
        // header and body uploadId.
        val uploadId = UUID.randomUUID().toString().replace("-", "").take(12)
        var currentLicense = license
        var refreshed = false
        var lastError = ""

        // The loop ends early on success, a blocked token, a 401 that cannot be recovered, or an
        // interrupt. A failed 2xx, a 429 or any other error code moves on to the next attempt.
        for (attempt in 0 until 3) {
            val token = currentLicense?.accessToken.orEmpty()
            // Checked on every attempt, so a token obtained by refresh is checked too. A blank
            // token skips this check, and the request goes out without an Authorization header.
            if (token.isNotBlank() && isAuthBlocked?.invoke(token) == true) {
                lastError = "Oturum yenilenemedi; yeniden giriş yapın."
                break
            }
            val tokenType = currentLicense?.tokenType?.takeIf { it.isNotBlank() } ?: "Bearer"
            val username = currentLicense?.username?.takeIf { it.isNotBlank() }
                ?: credentials?.username.orEmpty()

            // Built inside the loop because a refreshed license can change username, email and
            // userId.
            val payload = JSONObject().apply {
                // Aynı kullanıcı adı üç farklı alan adıyla gönderilir.
                put("account", username)
                put("username", username)
                put("user", username)
                put("email", currentLicense?.email ?: "")
                put("userId", currentLicense?.userId ?: "")
                put("player", stats.playerName)
                put("location", stats.location)
                // Only the first order's location is sent; an empty order list sends "unknown".
                put("locationId", orders.firstOrNull()?.locationId ?: "unknown")
                put("server", stats.server)
                put("privacy", "private")
                put("client_type", "mobile")
                put("client_version", AuthService.CLIENT_VERSION)
                // Fiyat çarpanı gönderilmez; alan boş bırakılır.
                put("price_scale", "")
                put("uploadId", uploadId)
                put("orders", ordersToJsonArray(orders))
            }.toString()

            // 401 sonrası yenilenemeyen oturumda başka deneme yapılmaz.
            var stopRetrying = false
            try {
                val request = Request.Builder()
                    .url(endpoint)
                    .post(payload.toRequestBody(jsonMediaType))
                    .header("User-Agent", "mobile-client/${AuthService.CLIENT_VERSION}")
                    .header("X-Upload-Id", uploadId)
                    .apply { if (token.isNotBlank()) header("Authorization", "$tokenType $token") }
                    .build()

                // Called just before sending, so a deadline set by a 429 in an earlier attempt, or
                // by another thread, delays this request.
                waitForUploadSlot()

                httpClient.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        // Success needs both success=true and inserted_count > 0. For example,
                        // {"success":true,"inserted_count":0} is treated as a failure and the next
                        // attempt runs.
                        val json = runCatching { JSONObject(text) }.getOrNull()
                        val success = json?.optBoolean("success", false) == true
                        val inserted = json?.optInt("inserted_count", 0) ?: 0
                        if (success && inserted > 0) {
                            LogRepository.success(
                                "$inserted adet özel veri aktarıldı (ID: $uploadId).",
                                "Özel Veri",
                            )
                            return true
                        }
                        // Uses the server's message, or a default if the field is absent. A body
                        // that is not JSON gives the invalid-response text.
                        lastError = json?.optString("message", "Sunucu yüklemeyi kabul etmedi.")
                            ?: "Sunucudan geçersiz yanıt alındı."
                        // Leaves only the use block; the loop continues with the next attempt.
                        return@use
                    }

                    // The callback receives the token that was rejected. If it returns null or an
                    // invalid license, control falls through to the generic handling below, which
                    // stops retrying on 401.
                    if (response.code == 401 && !refreshed && onUnauthorizedRefresh != null) {
                        refreshed = true
                        val renewedLicense = onUnauthorizedRefresh(token)
                        if (renewedLicense?.isValid == true) {
                            currentLicense = renewedLicense
                            LogRepository.info("Oturum yenilendi; yükleme tekrar deneniyor (ID: $uploadId).", "Kimlik Doğrulama")
                            return@use // tekrar dene
                        }
                    }

                    if (response.code == 429) {
                        // Only a whole number of seconds is parsed, clamped to 1..120; a missing
                        // or date-form header gives 60. For example, "300" becomes 120, so the
                        // deadline is now plus 120000 ms.
                        val seconds = response.header("Retry-After")?.toLongOrNull()?.coerceIn(1, 120) ?: 60
                        synchronized(uploadPaceLock) {
                            // maxOf keeps any later deadline already set by another thread.
                            rateLimitUntilMs = maxOf(
                                rateLimitUntilMs,
                                System.currentTimeMillis() + (1000 * seconds),
                            )
                        }
                        lastError = "$seconds saniye sonra yeniden denenecek."
                        return@use
                    }

                    val serverMsg = runCatching { JSONObject(text).optString("message", "") }.getOrNull().orEmpty()
                    lastError = if (serverMsg.isNotBlank()) "HTTP ${response.code}: $serverMsg" else "HTTP ${response.code}"
                    // A 401 reaching this point means the refresh was already used, not supplied,
                    // or unsuccessful, so further attempts would carry the same rejected token.
                    if (response.code == 401) stopRetrying = true
                }
            } catch (ie: InterruptedException) {
                // Restores the interrupt flag for the caller and returns without logging or
                // reporting a diagnostic.
                Thread.currentThread().interrupt()
                return false
            } catch (e: Exception) {
                lastError = e.localizedMessage ?: "Bağlantı hatası"
                // Only a network failure on the first attempt is followed by a 300 ms pause; later
                // failures retry immediately.
                if (attempt == 0) {
                    try {
                        Thread.sleep(300)
                    } catch (ie: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return false
                    }
                }
            }
            if (stopRetrying) break
        }
        LogRepository.error("Özel veri yüklenemedi: $lastError (ID: $uploadId).", "Özel Veri")
        // Passes currentLicense, so a token obtained by refresh is the one used for the report.
        reportDiagnostic(currentLicense, credentials, "error", "private_upload_failed", lastError)
        return false
    }

    /**
     * Tanılama olayını sunucuya gönderir. Aynı kategori ve mesaj 3 dakika içinde tekrar gönderilmez;
     * token yoksa veya istek başarısız olursa çağrı sessizce atlanır.
     */
    fun reportDiagnostic(
        license: LicenseStatus?,
        credentials: UserCredentials?,
        level: String,
        category: String,
        message: String,
    ) {
        val key = "$category:$message"
        val now = System.currentTimeMillis()
        val previous = recentDiagnostics[key] ?: 0L
        // A key never seen reads as 0 and always passes. For example, a repeat 100 s after the
        // last send gives 100000 < 180000 and is dropped.
        if (now - previous < 180_000L) return
        // The time is recorded before the token check, so a message skipped for lack of a token is
        // still suppressed for three minutes.
        recentDiagnostics[key] = now

        val token = license?.accessToken.orEmpty()
        if (token.isBlank()) return
        val tokenType = license?.tokenType?.takeIf { it.isNotBlank() } ?: "Bearer"
        val baseUrl = credentials?.apiUrl?.takeIf { it.isNotBlank() } ?: "https://www.market-api.example"
        val endpoint = "${baseUrl.trimEnd('/')}/api/v1/client/diagnostics"
        val payload = JSONObject().apply {
            put("client_type", "mobile")
            put("client_version", AuthService.CLIENT_VERSION)
            put("level", level)
            put("category", category)
            // Capped at 500 characters to bound the payload.
            put("message", message.take(500))
        }.toString()
        // Any failure is swallowed; the response is closed without reading its body.
        runCatching {
            val request = Request.Builder()
                .url(endpoint)
                .post(payload.toRequestBody(jsonMediaType))
                .header("User-Agent", "mobile-client/${AuthService.CLIENT_VERSION}")
                .header("Authorization", "$tokenType $token")
                .build()
            httpClient.newCall(request).execute().close()
        }
    }

    /**
     * Veriyi AODP kamu ağına yükler (PoW üzerinden).
     */
    fun uploadPublicOrders(orders: List<RawMarketOrder>, server: String): Boolean {
        val powUrl: String
        val serverId: String
        // Locale.US keeps lowercasing independent of the device locale, so "ASIA" still matches
        // under a Turkish locale. Unrecognised names use the same host and id as "europe".
        when (server.lowercase(Locale.US)) {
            "europe" -> {
                powUrl = "https://pow.europe.albion-online-data.com"
                serverId = "3"
            }

            "americas" -> {
                powUrl = "https://pow.west.albion-online-data.com"
                serverId = "1"
            }

            "asia" -> {
                powUrl = "https://pow.east.albion-online-data.com"
                serverId = "2"
            }

            else -> {
                powUrl = "https://pow.europe.albion-online-data.com"
                serverId = "3"
            }
        }

        return try {
            // A null challenge is logged, and return false leaves the whole function, not just the
            // run block.
            val powRequest = powSolver.getPowRequest(powUrl, httpClient)
                ?: run {
                    LogRepository.warning("AODP PoW görevi alınamadı.", "Genel Veri")
                    return false
                }
            val solution = powSolver.solvePow(powRequest)
            // A blank solution counts as failure and is not logged.
            if (solution.isBlank()) return false

            // The orders go in as a JSON string under "Orders", sent as one form field.
            val natsmsg = JSONObject().apply { put("Orders", ordersToJsonArray(orders)) }.toString()
            val form = FormBody.Builder()
                .add("key", powRequest.key)
                .add("solution", solution)
                .add("serverid", serverId)
                .add("natsmsg", natsmsg)
                .add("identifier", UUID.randomUUID().toString())
                .build()

            val request = Request.Builder()
                .url("${powUrl.trimEnd('/')}/pow/marketorders.ingest")
                .post(form)
                .header("User-Agent", "afmDataClient-v.1.0")
                .build()

            // Success is judged by HTTP status alone; the response body is not read.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    LogRepository.success("${orders.size} adet genel veri AODP kamu ağına aktarıldı.", "Genel Veri")
                    true
                } else {
                    LogRepository.warning("AODP yükleme reddedildi (HTTP ${response.code}).", "Genel Veri")
                    false
                }
            }
        } catch (e: Exception) {
            LogRepository.error("AODP yükleme hatası: ${e.localizedMessage ?: ""}", "Genel Veri")
            false
        }
    }

    /**
     * The private and public uploads both use this conversion, so any key change here alters both
     * payloads.
     */
    private fun ordersToJsonArray(orders: List<RawMarketOrder>): JSONArray = JSONArray().apply {
        orders.forEach { o ->
            put(JSONObject().apply {
                put("", o.id)
                put("ItemTypeId", o.itemTypeId)
                put("ItemGroupTypeId", o.itemGroupTypeId)
                put("LocationId", o.locationId)
                put("QualityLevel", o.qualityLevel)
                put("EnchantmentLevel", o.enchantmentLevel)
                put("UnitPriceSilver", o.unitPriceSilver)
                put("Amount", o.amount)
                put("AuctionType", o.auctionType)
                put("Expires", o.expires)
            })
        }
    }

    companion object {
        /**
         * Shared by the private upload and diagnostics JSON posts.
         */
        private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    }
}
