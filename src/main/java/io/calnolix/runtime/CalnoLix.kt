package io.calnolix.runtime

import android.content.Context

object CalnoLix {

    private var tokenProvider: CalnoLixTokenProvider = object : CalnoLixTokenProvider {
        override val token: String = ""
        override val id: String = ""
        override val tenantId: String = ""
    }

    @JvmStatic
    fun setTokenProvider(provider: CalnoLixTokenProvider) {
        this.tokenProvider = provider
    }

    @JvmStatic
    fun getToken(): String = tokenProvider.token

    @JvmStatic
    fun getId(): String = tokenProvider.id

    @JvmStatic
    fun getTenantId(): String = tokenProvider.tenantId

    /**
     * Initializes CalnoLix with a Play Integrity token provider.
     *
     * @param context Any context; its application context is used.
     * @param orgId The organization ID.
     * @param cloudProjectId The cloud project ID (-1 if none).
     * @param nonceUrl The URL of the CalnoLix nonce endpoint.
     */
    @JvmStatic
    fun init(context: Context, orgId: String, cloudProjectId: Long, nonceUrl: String) {
        setTokenProvider(PlayIntegrityTokenProvider(context, orgId, cloudProjectId, nonceUrl))
    }
}
