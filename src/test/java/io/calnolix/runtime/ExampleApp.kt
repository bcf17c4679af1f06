package io.calnolix.runtime

import android.os.Bundle
import io.calnolix.stubs.NonceBackend
import java.net.HttpURLConnection
import java.net.InetAddress
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: the host app's part. Its meta-data comes from -Dcalnolix.endpoint, -Dcalnolix.org and
 * -Dcalnolix.cloudProjectId; without an endpoint the nonce stand-in serves on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    companion object {
        /** Puts the given meta-data on the app and starts the provider as Android does; null entries stay out. */
        fun launch(endpoint: String?, orgId: String?, cloudProjectId: String?): CalnoLixInitProvider {
            val app = RuntimeEnvironment.getApplication()
            val metaData = Bundle()
            endpoint?.let { metaData.putString("io.calnolix.endpoint", it) }
            orgId?.let { metaData.putString("io.calnolix.org", it) }
            cloudProjectId?.let { metaData.putString("io.calnolix.cloudProjectId", it) }
            // Meta-data goes into the shadow's mutable package info, where the application's
            // meta-data is read from, and it must be set before setupContentProvider, which
            // creates the provider and runs its onCreate.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = metaData
            return Robolectric.setupContentProvider(CalnoLixInitProvider::class.java)
        }

        /**
         * Port 0 lets the system pick a free port, so several servers can run at once on the
         * loopback address.
         */
        fun localServer(): MockWebServer = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    }

    @Test
    fun start() {
        ShadowLog.stream = System.out
        // With no endpoint property, a NonceBackend on a fresh local server answers the nonce
        // call; url("/") gives its base URL.
        val endpoint = System.getProperty("calnolix.endpoint")
            ?: localServer().apply { dispatcher = NonceBackend() }.url("/").toString()
        launch(endpoint, System.getProperty("calnolix.org"), System.getProperty("calnolix.cloudProjectId"))

        // This second server plays the app's own backend and records what the instrumented clients
        // send.
        val appBackend = localServer()
        // join makes the test wait for both requests before appBackend is shut down.
        thread {
            println("token: ${CalnoLix.getToken()}")
            println("id: ${CalnoLix.getId()}")
            println("tenant id: ${CalnoLix.getTenantId()}")
            // One response is queued for each of the two requests; takeRequest then blocks until
            // the matching request arrives.
            appBackend.enqueue(MockResponse())
            appBackend.enqueue(MockResponse())
            val request = Request.Builder().url(appBackend.url("/okhttp")).build()
            CalnoLixInstrumentation.buildOkHttp(OkHttpClient.Builder()).newCall(request).execute().close()
            printHeaders(appBackend.takeRequest())
            // The cast is needed for responseCode and disconnect.
            val connection = CalnoLixInstrumentation.openConnection(appBackend.url("/connection").toUrl()) as HttpURLConnection
            // Reading the response code is what actually sends the request; without it the
            // takeRequest below would wait forever.
            connection.responseCode
            connection.disconnect()
            printHeaders(appBackend.takeRequest())
        }.join()
        appBackend.shutdown()
    }

    private fun printHeaders(request: RecordedRequest) {
        // Only x-calnolix-* names are kept, so the count printed is just the headers the
        // instrumentation added.
        val sent = request.headers.filter { it.first.startsWith("x-calnolix-") }
        println("${request.path} received ${sent.size} x-calnolix-* headers")
        sent.forEach { (name, value) -> println("  $name: $value") }
    }
}
