/*
 * Adds the three CalnoLix headers to every OkHttp request, reading their values again on each
 * call.
 */
package io.calnolix.runtime

import okhttp3.Interceptor
import okhttp3.Response

class CalnoLixInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // header() replaces any existing value of the same name rather than adding a second one.
        val requestWithHeader = originalRequest.newBuilder()
            .header("x-calnolix-token", CalnoLix.getToken())
            .header("x-calnolix-device-id", CalnoLix.getId())
            .header("x-calnolix-tenant-id", CalnoLix.getTenantId())
            .build()
        return chain.proceed(requestWithHeader)
    }
}
