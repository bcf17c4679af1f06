/*
 * Tests that a token provider set on CalnoLix supplies the token, device id and tenant id, and
 * that both instrumentation paths, the URL opener and the OkHttp builder, attach the three
 * x-calnolix headers only when the token is non-empty. Each test installs a fixedProvider before
 * calling the code under test, so only the token it passes decides the expected headers.
 */
package io.calnolix.runtime

import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Device and tenant ids are fixed so that only the token varies; an empty token is the no-header
 * case.
 */
fun fixedProvider(token: String) = object : CalnoLixTokenProvider {
    override val token = token
    override val id = "device-7"
    override val tenantId = "tenant-3"
}

@RunWith(RobolectricTestRunner::class)
class CalnoLixInstrumentationTest {

    /**
     * The order matches the expected lists, so headers.map lines up with token, device id, tenant
     * id.
     */
    private val headers = listOf("x-calnolix-token", "x-calnolix-device-id", "x-calnolix-tenant-id")

    @Test
    fun ownProviderGivesItsThreeValues() {
        CalnoLix.setTokenProvider(fixedProvider("tok"))
        assertEquals(listOf("tok", "device-7", "tenant-3"), listOf(CalnoLix.getToken(), CalnoLix.getId(), CalnoLix.getTenantId()))
    }

    @Test
    fun openConnectionSetsHeadersOnlyWithToken() {
        CalnoLix.setTokenProvider(fixedProvider("tok"))
        // Headers are read back as request properties; no response is ever read from localhost.
        val connection = CalnoLixInstrumentation.openConnection(URL("http://localhost/"))
        assertEquals(listOf("tok", "device-7", "tenant-3"), headers.map { connection.getRequestProperty(it) })
        // With an empty token every getRequestProperty must return null, meaning no header was set
        // at all.
        CalnoLix.setTokenProvider(fixedProvider(""))
        val plain = CalnoLixInstrumentation.openConnection(URL("http://localhost/"))
        assertEquals(listOf(null, null, null), headers.map { plain.getRequestProperty(it) })
    }

    @Test
    fun buildOkHttpSendsHeadersOnlyWithToken() {
        val server = ExampleApp.localServer()
        // Each pass queues one response and takes one recorded request, so the request checked is
        // always the one this pass sent.
        for (token in listOf("tok", "")) {
            CalnoLix.setTokenProvider(fixedProvider(token))
            server.enqueue(MockResponse())
            CalnoLixInstrumentation.buildOkHttp(OkHttpClient.Builder())
                .newCall(Request.Builder().url(server.url("/")).build()).execute().close()
            val sent = server.takeRequest()
            val expected = if (token.isEmpty()) listOf(null, null, null) else listOf("tok", "device-7", "tenant-3")
            assertEquals(expected, headers.map { sent.getHeader(it) })
        }
        server.shutdown()
    }
}
