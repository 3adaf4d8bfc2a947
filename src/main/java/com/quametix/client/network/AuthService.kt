/*
 * Signs a user in against a remote HTTP API and keeps the resulting session, and optionally the
 * credentials, on the device. login and refreshSessionSync both go through executeLoginSync, which
 * posts the credentials, builds a LicenseStatus from the JSON reply and, on success, updates
 * currentCredentials and currentLicense and writes them to SharedPreferences. The password and the
 * session JSON are stored as AES-GCM ciphertext, using a key held in the Android Keystore or a
 * derived fallback key when the keystore fails. The constructor restores any stored session, so
 * currentLicense can be set before any network call. refreshSessionSync runs re-logins one at a
 * time behind a lock and remembers a token whose refresh failed so it is not retried.
 */
package com.quametix.client.network

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.quametix.client.model.LicenseStatus
import com.quametix.client.model.UserCredentials
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AuthService(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Private preferences file holding the remember flag, username, encrypted password, API base
     * URL and encrypted session JSON.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Thread-safe HTTP client
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Guards the check-then-login sequence in refreshSessionSync and every read and write of
     * failedRefreshToken.
     */
    private val refreshLock = Any()

    @Volatile
    var currentCredentials: UserCredentials? = null
        private set

    @Volatile
    var currentLicense: LicenseStatus? = null
        private set

    /**
     * Token whose refresh last failed; a later refresh for the same token returns null at once
     * instead of logging in again, and a successful refresh resets it to null.
     */
    private var failedRefreshToken: String? = null

    /**
     * Runs on the constructing thread, so building an AuthService reads preferences and may use
     * the keystore before returning.
     */
    init {
        restorePersistedSession()
    }

    companion object {
        private const val PREFS_NAME = "yoian_auth_prefs"
        private const val KEY_REMEMBER = "remember_me"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD_ENC = "password_enc"
        private const val KEY_API_URL = "api_url"
        private const val KEY_LICENSE_ENC = "license_enc"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "yoian_client_cred_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Keeps only the part before the first hyphen; "1.0.4" has none, so the whole string is
         * used, while "1.0.4-beta" would give "1.0.4".
         */
        val CLIENT_VERSION = "1.0.4".substringBefore("-")
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Moves the blocking OkHttp call onto the IO dispatcher; network and parse errors come back as
     * an invalid LicenseStatus rather than an exception.
     */
    suspend fun login(credentials: UserCredentials): LicenseStatus = withContext(Dispatchers.IO) {
        executeLoginSync(credentials)
    }

    /**
     * Blocking; concurrent callers queue on refreshLock, so when several requests are rejected
     * with the same token only the first logs in and the rest reuse its result through the check
     * below.
     */
    fun refreshSessionSync(rejectedToken: String): LicenseStatus? = synchronized(refreshLock) {
        val currentLicense = currentLicense
        // Example: a request sent with token A is rejected, but another thread already refreshed
        // to token B; B is valid and differs from A, so it is returned without a network call.
        if (currentLicense?.isValid == true && currentLicense.accessToken.isNotBlank() && currentLicense.accessToken != rejectedToken) {
            return currentLicense
        }
        // A refresh for this exact token already failed, so no new login is attempted.
        if (failedRefreshToken == rejectedToken) return null

        // In-memory credentials are preferred; the saved ones are read only when the in-memory
        // username or password is blank, as after logout.
        val creds = currentCredentials?.takeIf { it.username.isNotBlank() && it.password.isNotBlank() }
            ?: loadSavedCredentials().takeIf { it.username.isNotBlank() && it.password.isNotBlank() }
        if (creds == null) {
            failedRefreshToken = rejectedToken
            return null
        }
        val refreshed = executeLoginSync(creds)
        // Records the rejected token on failure so isSessionRefreshBlocked and later refreshes see
        // it.
        failedRefreshToken = if (refreshed.isValid) null else rejectedToken
        return if (refreshed.isValid) refreshed else null
    }

    /**
     * True only when the last refresh attempted for exactly this token failed and no successful
     * refresh has reset the marker since.
     */
    fun isSessionRefreshBlocked(token: String): Boolean = synchronized(refreshLock) {
        failedRefreshToken == token
    }

    private fun executeLoginSync(credentials: UserCredentials): LicenseStatus {
        // Blank input returns before any request is made, and no state or preference is changed.
        if (credentials.username.isBlank()) {
            return LicenseStatus(isValid = false, message = "Lütfen client-portal.example kullanıcı adınızı veya e-postanızı giriniz.")
        }
        if (credentials.password.isBlank()) {
            return LicenseStatus(isValid = false, message = "Lütfen şifrenizi giriniz.")
        }

        val baseUrl = credentials.apiUrl.ifBlank { "https://www.client-portal.example" }.trimEnd(*charArrayOf())

        // The username is trimmed but the password is sent exactly as given.
        val bodyJson = JSONObject().apply {
            put("username", credentials.username.trim())
            put("password", credentials.password)
            put("client_type", "mobile")
            put("client_version", CLIENT_VERSION)
        }

        val request = Request.Builder()
            .url("$baseUrl/api/v1/auth/login")
            .post(bodyJson.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("User-Agent", "clientportal-mobile/$CLIENT_VERSION")
            .build()

        // Any exception inside, including JSONObject rejecting a body that is not JSON, lands in
        // the catch and becomes an invalid status.
        return try {
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""
                // An empty body becomes an empty object, so is_valid reads false and the error
                // branch is taken.
                val json = if (responseBody.isNotBlank()) JSONObject(responseBody) else JSONObject()
                val isValid = json.optBoolean("is_valid", false)

                // Both a 2xx status and is_valid true are needed; a 200 reply with is_valid false
                // is treated as a failure.
                if (response.isSuccessful && isValid) {
                    val isPremium = json.optBoolean("is_premium", false)
                    // The server badge text wins; otherwise the default is chosen by the premium
                    // flag, and the same value fills both premiumBadgeText and licenseType.
                    val licenseType = json.optString("premium_badge_text",
                        if (isPremium) "👑 Premium (VIP)" else "Ücretsiz Üye"
                    )
                    val badgeText = licenseType
                    val remainingDays = json.optInt("remaining_days", 0)
                    val username = json.optString("username", credentials.username.trim())
                    val email = json.optString("email", "")
                    val userId = json.optString("", json.optString("user_id", ""))
                    val accessToken = json.optString("access_token", "")
                    val tokenType = json.optString("token_type", "Bearer")
                    val message = json.optString("message", "")

                    val status = LicenseStatus(
                        isValid = true,
                        isPremium = isPremium,
                        premiumBadgeText = badgeText,
                        licenseType = licenseType,
                        remainingDays = remainingDays,
                        username = username,
                        email = email,
                        userId = userId,
                        accessToken = accessToken,
                        tokenType = tokenType,
                        message = message
                    )

                    // Save Session
                    val credsToSave = credentials.copy(apiUrl = baseUrl)
                    // Memory is updated before storage, and the stored copy carries the resolved
                    // base URL so later refreshes reuse the same server.
                    currentCredentials = credsToSave
                    currentLicense = status
                    savePersistedSession(status)
                    
                    // A login without rememberMe also erases any previously remembered username
                    // and password.
                    if (credentials.rememberMe) {
                        saveRememberedCredentials(credsToSave)
                    } else {
                        clearSavedCredentials()
                    }

                    status
                } else {
                    // A server message takes priority; the status-code texts are used only when it
                    // is blank. Example: a 200 reply with is_valid false and no message yields the
                    // HTTP 200 text.
                    var errorMsg = json.optString("message", "")
                    if (errorMsg.isBlank()) {
                        errorMsg = when (response.code) {
                            401 -> "Kullanıcı adı veya şifre hatalı."
                            403 -> "Lütfen önce e-posta adresinizi doğrulayın."
                            429 -> "Çok fazla giriş denemesi. Lütfen biraz bekleyin."
                            503 -> "Sistem şu anda bakım modundadır."
                            else -> "Sunucu hatası (HTTP ${response.code})."
                        }
                    }
                    LicenseStatus(isValid = false, message = errorMsg)
                }
            }
        } catch (e: Exception) {
            // localizedMessage may be null, in which case only the prefix text is shown.
            LicenseStatus(isValid = false, message = "Sunucuya bağlanılamadı: ${e.localizedMessage ?: ""}")
        }
    }

    /**
     * Returns the server's mobile_latest_version, or null for a non-2xx reply, missing body, blank
     * field or any exception.
     */
    suspend fun checkServerReachable(apiUrl: String = "https://www.client-portal.example"): String? =
        withContext(Dispatchers.IO) {
            try {
                // The seconds timestamp changes the URL each second, which together with the
                // no-cache header keeps a cached reply from being returned.
                val url = apiUrl.trimEnd(*charArrayOf()) + "/api/v1/version?_ts=${System.currentTimeMillis() / 1000}"
                val req = Request.Builder()
                    .url(url)
                    .header("Cache-Control", "no-cache")
                    .get()
                    .build()
                httpClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    val body = resp.body?.string() ?: return@withContext null
                    val json = JSONObject(body)
                    val remote = json.optString("mobile_latest_version", "")
                    if (remote.isBlank()) null else remote
                }
            } catch (_: Exception) {
                null
            }
        }

    fun loadSavedCredentials(): UserCredentials {
        // The flag defaults to true, so before any login or logout the stored fields are read and
        // come back empty with the default URL.
        val remember = prefs.getBoolean(KEY_REMEMBER, true)
        if (!remember) {
            return UserCredentials(rememberMe = false)
        }
        val username = prefs.getString(KEY_USERNAME, "") ?: ""
        val encPassword = prefs.getString(KEY_PASSWORD_ENC, "") ?: ""
        // A password that cannot be decrypted is returned as an empty string.
        val password = if (encPassword.isNotBlank()) decryptSecret(encPassword) else ""
        val apiUrl = prefs.getString(KEY_API_URL, "https://www.client-portal.example") ?: "https://www.client-portal.example"
        return UserCredentials(username, password, apiUrl, true)
    }

    /**
     * Only the password is blanked in memory, and the stored username and URL are kept; with the
     * remember flag false, loadSavedCredentials then returns empty credentials, so a later refresh
     * finds nothing to log in with.
     */
    fun logout() {
        currentLicense = null
        currentCredentials = currentCredentials?.copy(password = "")
        prefs.edit()
            .putBoolean(KEY_REMEMBER, false)
            .remove(KEY_PASSWORD_ENC)
            .remove(KEY_LICENSE_ENC)
            .apply()
    }

    /**
     * The message field is not stored, so a restored session has the LicenseStatus default
     * message.
     */
    private fun savePersistedSession(status: LicenseStatus) {
        val json = JSONObject().apply {
            put("isValid", status.isValid)
            put("isPremium", status.isPremium)
            put("premiumBadgeText", status.premiumBadgeText)
            put("licenseType", status.licenseType)
            put("remainingDays", status.remainingDays)
            put("username", status.username)
            put("email", status.email)
            put("userId", status.userId)
            put("accessToken", status.accessToken)
            put("tokenType", status.tokenType)
        }
        val enc = encryptSecret(json.toString())
        // If both keys fail, encryption gives an empty string and any previously stored session is
        // left as it was.
        if (enc.isNotBlank()) {
            prefs.edit().putString(KEY_LICENSE_ENC, enc).apply()
        }
    }

    private fun restorePersistedSession() {
        val enc = prefs.getString(KEY_LICENSE_ENC, "") ?: ""
        if (enc.isNotBlank()) {
            val raw = decryptSecret(enc)
            if (raw.isNotBlank()) {
                runCatching {
                    val json = JSONObject(raw)
                    val token = json.optString("accessToken", "")
                    // A stored session is restored only if it was valid and has a non-blank token;
                    // a JSON error is absorbed by runCatching and leaves currentLicense null.
                    if (json.optBoolean("isValid", false) && token.isNotBlank()) {
                        currentLicense = LicenseStatus(
                            isValid = true,
                            isPremium = json.optBoolean("isPremium", false),
                            premiumBadgeText = json.optString("premiumBadgeText", "Ücretsiz Üye"),
                            licenseType = json.optString("licenseType", "Ücretsiz Üye"),
                            remainingDays = json.optInt("remainingDays", 0),
                            username = json.optString("username", ""),
                            email = json.optString("email", ""),
                            userId = json.optString("userId", ""),
                            accessToken = token,
                            tokenType = json.optString("tokenType", "Bearer")
                        )
                    }
                }
            }
        }
        // Credentials are restored independently of the session, and only when a username is
        // present.
        val saved = loadSavedCredentials()
        if (saved.username.isNotBlank()) {
            currentCredentials = saved
        }
    }

    /**
     * If encryption fails an empty string is stored, which loadSavedCredentials reads back as an
     * empty password.
     */
    private fun saveRememberedCredentials(credentials: UserCredentials) {
        val enc = encryptSecret(credentials.password)
        prefs.edit()
            .putBoolean(KEY_REMEMBER, true)
            .putString(KEY_USERNAME, credentials.username)
            .putString(KEY_PASSWORD_ENC, enc)
            .putString(KEY_API_URL, credentials.apiUrl)
            .apply()
    }

    /**
     * The stored API URL is kept, so the next loadSavedCredentials still reports the last server.
     */
    private fun clearSavedCredentials() {
        prefs.edit()
            .putBoolean(KEY_REMEMBER, false)
            .remove(KEY_USERNAME)
            .remove(KEY_PASSWORD_ENC)
            .apply()
    }

    /**
     * Reuses the keystore key stored under KEY_ALIAS and generates a 256-bit AES-GCM key under
     * that alias only on first use; the key material stays in the keystore.
     */
    private fun getOrCreateAesKey(): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply { init(spec) }.generateKey()
    }

    /**
     * SHA-256 of the seed gives 32 bytes, an AES-256 key that is the same for a given package name
     * and Build.ID; if Build.ID changes, values stored under the old key no longer decrypt and
     * read as empty.
     */
    private fun getFallbackSecretKey(): SecretKey {
        val seed = "ClientPortal_Mobile_Fallback_${appContext.packageName}_${Build.ID}"
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
        return SecretKeySpec(keyBytes, "AES")
    }

    /**
     * The cipher generates the IV during init and it is read back so it can be stored with the
     * ciphertext.
     */
    private fun encryptWith(key: SecretKey, plainText: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        // Layout is one length byte, the IV, then ciphertext plus GCM tag. Example: a 12-byte IV
        // and 5-byte plaintext give 5 + 16 tag bytes, so 1 + 12 + 21 = 34 bytes before Base64.
        val combined = ByteArray(1 + iv.size + encrypted.size)
        combined[0] = iv.size.toByte()
        System.arraycopy(iv, 0, combined, 1, iv.size)
        System.arraycopy(encrypted, 0, combined, 1 + iv.size, encrypted.size)
        return Base64.encodeToString(combined, Base64.NO_WRAP)
    }

    /**
     * Empty input maps to an empty output, which the readers treat as "nothing stored"; the
     * fallback key is tried only when the keystore path throws.
     */
    private fun encryptSecret(plainText: String): String {
        if (plainText.isEmpty()) return ""
        return try {
            encryptWith(getOrCreateAesKey(), plainText)
        } catch (_: Exception) {
            runCatching { encryptWith(getFallbackSecretKey(), plainText) }.getOrDefault("")
        }
    }

    /**
     * The 128-bit tag length matches the default tag length GCM uses when encrypting here; a wrong
     * key or altered bytes make doFinal throw.
     */
    private fun decryptWith(key: SecretKey, iv: ByteArray, cipherText: ByteArray): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        val decrypted = cipher.doFinal(cipherText)
        return String(decrypted, Charsets.UTF_8)
    }

    private fun decryptSecret(encoded: String): String {
        if (encoded.isEmpty()) return ""
        val versionPrefix: String
        val payload: String
        when {
            encoded.startsWith("") -> {
                versionPrefix = ""
                payload = encoded.removePrefix("")
            }
            encoded.startsWith("") -> {
                versionPrefix = ""
                payload = encoded.removePrefix("")
            }
            else -> {
                versionPrefix = "legacy"
                payload = encoded
            }
        }
        // Invalid Base64 returns an empty string rather than throwing.
        val bytes = runCatching { Base64.decode(payload, Base64.NO_WRAP) }.getOrElse { return "" }
        // Inputs shorter than 13 bytes are rejected before the IV is read.
        if (bytes.size < 13) return ""
        // Index where the IV ends: first byte holds the IV length
        val ivLength = (bytes[0].toInt() and 0xFF) + 1
        if (bytes.size <= ivLength) return ""
        val iv = bytes.copyOfRange(1, ivLength)
        val cipherText = bytes.copyOfRange(ivLength, bytes.size)
        // When versionPrefix is empty only the fallback key is tried; otherwise the keystore key
        // is tried first and the fallback key after it, and any remaining failure yields an empty
        // string.
        return if (versionPrefix == "") {
            runCatching { decryptWith(getFallbackSecretKey(), iv, cipherText) }.getOrDefault("")
        } else {
            runCatching { decryptWith(getOrCreateAesKey(), iv, cipherText) }
                .recoverCatching { decryptWith(getFallbackSecretKey(), iv, cipherText) }
                .getOrDefault("")
        }
    }
}
