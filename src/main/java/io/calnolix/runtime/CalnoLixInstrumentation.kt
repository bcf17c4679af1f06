/*
 * Both paths read the token from CalnoLix at the moment they run, so whether headers are added
 * depends on a token existing at that time.
 */
package io.calnolix.runtime

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import okhttp3.OkHttpClient

/**
 * Attaches the CalnoLix headers to connections opened through [openConnection]
 * and to OkHttp clients built through [buildOkHttp].
 */
object CalnoLixInstrumentation {

    @JvmStatic
    fun openConnection(url: URL): URLConnection {
        val connection = url.openConnection()
        return injectHeader(connection)
    }

    @JvmStatic
    private fun injectHeader(connection: URLConnection): URLConnection {
        // Non-HTTP connections and an empty token leave the connection unchanged. The token getter
        // is called twice, and each call can block while the Play Integrity provider is installed.
        if (connection is HttpURLConnection && CalnoLix.getToken().isNotEmpty()) {
            connection.setRequestProperty("x-calnolix-token", CalnoLix.getToken())
            connection.setRequestProperty("x-calnolix-device-id", CalnoLix.getId())
            connection.setRequestProperty("x-calnolix-tenant-id", CalnoLix.getTenantId())
        }
        return connection
    }

    @JvmStatic
    fun buildOkHttp(builder: OkHttpClient.Builder): OkHttpClient {
        // The check runs once, at build time: a client built while the token is empty never gets
        // the interceptor, even after a token arrives.
        val token = CalnoLix.getToken()
        Log.d("CalnoLix", "buildOkHttp: token isEmpty=${token.isEmpty()}, length=${token.length}")
        if (token.isNotEmpty()) {
            builder.addInterceptor(CalnoLixInterceptor())
            Log.d("CalnoLix", "buildOkHttp: interceptor attached")
        } else {
            Log.w("CalnoLix", "buildOkHttp: token empty, interceptor NOT attached")
        }
        return builder.build()
    }
}
