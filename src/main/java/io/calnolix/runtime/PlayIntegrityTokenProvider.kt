package io.calnolix.runtime

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import io.calnolix.runtime.utils.HashUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONObject

/**
 * [CalnoLixTokenProvider] that fetches an attestation token from Google Play Integrity.
 *
 * ### Initialization Flow
 * 1. **Check Cache**: On creation, the [SharedPreferences] cache is checked.
 * 2. **Fetch**: If no valid (non-expired) token is found, a background fetch is started immediately.
 * 3. **Expiry**: Tokens are considered expired after 1 hour (3,600,000ms).
 */
class PlayIntegrityTokenProvider(
    context: Context,
    private val orgId: String,
    private val cloudProjectId: Long,
    private val nonceUrl: String
) : CalnoLixTokenProvider {

    companion object {
        private const val TAG = "PlayIntegrity"
        private const val PREFS_NAME = "io.calnolix.token_cache"
        private const val KEY_TOKEN = "token"
        private const val KEY_EXPIRY = "token_expiry"
        private const val KEY_ID = "id"
        private const val TOKEN_TTL_MS = 3_600_000L
    }

    private val integrityManager: IntegrityManager = IntegrityManagerFactory.create(context.applicationContext)
    private val packageName: String = context.applicationContext.packageName
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val lock = Any()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "calnolix-integrity").apply { isDaemon = true }
    }

    private var activeFetch: Future<String>? = null

    init {
        // Only trigger a fetch in the background if we don't have a valid cached token
        if (!isCachedTokenValid()) {
            synchronized(lock) {
                activeFetch = executor.submit(Callable { fetchFromPlayIntegrity() })
            }
        }
    }

    override val id: String
        get() = prefs.getString(KEY_ID, "") ?: ""

    override val tenantId: String
        get() = ""

    /**
     * Returns the current token.
     * If the token is expired or missing, it blocks for up to 10 seconds to wait for the latest token.
     *
     * Note: This is performed synchronously on the calling thread. Do not call this on the Main thread.
     */
    override val token: String
        get() {
            if (isCachedTokenValid()) {
                return prefs.getString(KEY_TOKEN, "") ?: ""
            }

            synchronized(lock) {
                // Re-check to see if a fetch completed while we were waiting for the lock
                if (isCachedTokenValid()) {
                    return prefs.getString(KEY_TOKEN, "") ?: ""
                }

                // If no fetch is currently active (e.g. it's the first time or last one finished/cancelled), start a new one.
                var future = activeFetch
                if (future == null || future.isDone) {
                    future = executor.submit(Callable { fetchFromPlayIntegrity() })
                    activeFetch = future
                }

                return try {
                    // Block the caller for up to 10 seconds waiting for the fetch.
                    val newToken = future.get(10, TimeUnit.SECONDS)
                    activeFetch = null // Fetch complete
                    newToken
                } catch (e: TimeoutException) {
                    Log.w(TAG, "Play Integrity fetch timed out; returning cached token")
                    // On timeout, fall back to whatever is currently in cache
                    prefs.getString(KEY_TOKEN, "") ?: ""
                } catch (e: Exception) {
                    Log.e(TAG, "Play Integrity fetch failed", e)
                    activeFetch = null
                    prefs.getString(KEY_TOKEN, "") ?: ""
                }
            }
        }

    private fun isCachedTokenValid(): Boolean {
        val cached = prefs.getString(KEY_TOKEN, "")
        val expiry = prefs.getLong(KEY_EXPIRY, 0L)
        return !cached.isNullOrEmpty() && System.currentTimeMillis() < expiry
    }

    /**
     * Fetches a token from Play Integrity and persists it to SharedPreferences.
     */
    private fun fetchFromPlayIntegrity(): String {
        return try {
            // 1. Get the ID and Nonce from the backend
            val (nonce, id) = fetchNonceFromServer()

            // 2. Request the token from Google Play Integrity
            val requestBuilder = IntegrityTokenRequest.builder()
                .setNonce(nonce)

            if (cloudProjectId != -1L) {
                requestBuilder.setCloudProjectNumber(cloudProjectId)
            }

            requestBuilder.setNonce(HashUtils.sha256(nonce))

            val token: String = Tasks.await(integrityManager.requestIntegrityToken(requestBuilder.build())).token()

            // 3. Store the token in SharedPreferences
            prefs.edit()
                .putString(KEY_TOKEN, token)
                .putLong(KEY_EXPIRY, System.currentTimeMillis() + TOKEN_TTL_MS)
                .putString(KEY_ID, id)
                .apply()

            Log.d(TAG, "Token cached to SharedPreferences successfully")
            token
        } catch (e: Exception) {
            Log.e(TAG, "Play Integrity request failed", e)
            prefs.getString(KEY_TOKEN, "") ?: "" // Return existing token or empty on failure
        }
    }

    private fun fetchNonceFromServer(): Pair<String, String> {
        val connection = URL(nonceUrl).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                doOutput = true
                connectTimeout = 5000
                readTimeout = 5000
            }

            val requestBody = JSONObject()
                .put("org_id", orgId)
                .put("app_id", packageName)
                .put("platform", "Android")
                .toString()
                .toByteArray(Charsets.UTF_8)

            connection.outputStream.use { it.write(requestBody) }

            val responseCode = connection.responseCode
            val responseBody = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }

            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("Nonce endpoint returned HTTP $responseCode")
            }

            val jsonBody = JSONObject(responseBody)
            return Pair(jsonBody.optString("attest_challenge"), jsonBody.optString("id"))
        } finally {
            connection.disconnect()
        }
    }
}
