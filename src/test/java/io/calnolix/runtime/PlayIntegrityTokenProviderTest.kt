/*
 * Tests PlayIntegrityTokenProvider against a NonceBackend on a local MockWebServer, while the
 * shadowed integrity service returns Base64 URL JSON of its request, so claims() can read back the
 * nonce and cloud project number. The tests cover setup through meta-data, nonce hashing, missing
 * meta-data, token caching and refused nonces. They share the io.calnolix.token_cache preferences,
 * where writing token_expiry 0 forces the next read to fetch again, and server.requestCount counts
 * those fetches.
 */
package io.calnolix.runtime

import io.calnolix.runtime.utils.HashUtils
import io.calnolix.stubs.NonceBackend
import java.util.Base64
import java.util.concurrent.Future
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayIntegrityTokenProviderTest {

    /**
     * Kept as a field so a test can look up the challenge issued under the id the provider
     * reports.
     */
    private val backend = NonceBackend()
    private val server = ExampleApp.localServer().apply { dispatcher = backend }
    private val endpoint = server.url("/").toString()
    private val nonceUrl = server.url("/api/v1/nonce").toString()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Mode 0 is private; tests edit this file to clear the cache or expire the token.
     */
    private val prefs = app.getSharedPreferences("io.calnolix.token_cache", 0)

    @After
    fun stop() = server.shutdown()

    /**
     * The shadow encodes without padding, which Java's URL decoder accepts.
     */
    private fun claims(token: String) = JSONObject(String(Base64.getUrlDecoder().decode(token)))

    @Test
    fun autoInitBindsTokenToServedChallenge() {
        ExampleApp.launch(endpoint, "org-1", "1234567890")
        val claims = claims(CalnoLix.getToken())
        // The first recorded request is the nonce POST, so its body shows what the provider sent.
        val body = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(listOf("org-1", app.packageName, "Android"), listOf("org_id", "app_id", "platform").map { body.getString(it) })
        // The nonce claim must equal the SHA-256 hex of the exact challenge the backend stored for
        // this id, tying the token to that challenge.
        assertEquals(HashUtils.sha256(backend.challenges.getValue(CalnoLix.getId())), claims.getString("nonce"))
        assertEquals(1234567890L, claims.getLong("cloudProjectNumber"))

        // Clearing the cache makes the second launch fetch again instead of reusing the token that
        // carries a project number.
        prefs.edit().clear().commit()
        // With -1 as the cloud project id, the test expects the claims to carry no
        // cloudProjectNumber.
        ExampleApp.launch(endpoint, "org-1", "-1")
        assertFalse(claims(CalnoLix.getToken()).has("cloudProjectNumber"))
    }

    @Test
    fun nonceIsLowercaseHexSha256() {
        // Checks both the digest and the two-digit lowercase hex formatting.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HashUtils.sha256("abc"))
    }

    @Test
    fun missingMetaDataIsLoggedAndTokenStaysEmpty() {
        // An empty fixed provider ensures a non-empty token could only come from this launch.
        CalnoLix.setTokenProvider(fixedProvider(""))
        // Without an org id, onCreate still returns true, and the zero request count shows nothing
        // was fetched.
        assertTrue(ExampleApp.launch(endpoint, null, "-1").onCreate())
        assertEquals("", CalnoLix.getToken())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun cachedTokenIsReusedUntilExpiry() {
        val first = PlayIntegrityTokenProvider(app, "org-1", -1, nonceUrl)
        val token = first.token
        // A second instance on the same preferences returns the cached token and id without
        // another request.
        val second = PlayIntegrityTokenProvider(app, "org-1", -1, nonceUrl)
        assertEquals(listOf(token, first.id), listOf(second.token, second.id))
        assertEquals(1, server.requestCount)

        // Expiry 0 makes the next token read fetch again, giving a second request and a new token.
        prefs.edit().putLong("token_expiry", 0L).commit()
        assertNotEquals(token, second.token)
        assertEquals(2, server.requestCount)

        // An init fetch that finished unread is not handed out once its token expired.
        prefs.edit().putLong("token_expiry", 0L).commit()
        val third = PlayIntegrityTokenProvider(app, "org-1", -1, nonceUrl)
        // Reflection reaches the private activeFetch Future started by the constructor, and get()
        // waits until that fetch ends.
        val initFetch = PlayIntegrityTokenProvider::class.java.getDeclaredField("activeFetch").apply { isAccessible = true }
        val initToken = (initFetch.get(third) as Future<*>).get()
        prefs.edit().putLong("token_expiry", 0L).commit()
        assertNotEquals(initToken, third.token)
        // Four requests: first fetch, the refresh above, third's construction fetch, and the
        // refetch after the second expiry.
        assertEquals(4, server.requestCount)
    }

    @Test
    fun refusedNonceGivesEmptyOrPreviousToken() {
        // The backend answers 400 for an empty org id, and with nothing cached the token is empty.
        assertEquals("", PlayIntegrityTokenProvider(app, "", -1, nonceUrl).token)

        val previous = PlayIntegrityTokenProvider(app, "org-1", -1, nonceUrl).token
        prefs.edit().putLong("token_expiry", 0L).commit()
        // A refused nonce hands back the previous token even though its expiry has passed.
        assertEquals(previous, PlayIntegrityTokenProvider(app, "", -1, nonceUrl).token)
    }
}
