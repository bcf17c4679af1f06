// Stand-in for the Play Store's integrity service, a device service that can't be had here:
// a Robolectric shadow of IntegrityManagerFactory.create(Context), switched on in robolectric.properties.
// Its token is Base64 URL-safe JSON of the request's nonce, cloud project number and the package name.
package io.calnolix.stubs

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import java.util.Base64
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(IntegrityManagerFactory::class, isInAndroidSdk = false)
class ShadowIntegrityManagerFactory {

    companion object {
        @JvmStatic
        @Implementation
        fun create(context: Context): IntegrityManager = IntegrityManager { request: IntegrityTokenRequest ->
            val claims = JSONObject()
                .put("nonce", request.nonce())
                .put("cloudProjectNumber", request.cloudProjectNumber())
                .put("packageName", context.packageName)
            val token = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().toByteArray())
            Tasks.forResult(object : IntegrityTokenResponse() {
                override fun token(): String = token
                override fun showDialog(activity: Activity, requestCode: Int): Task<Int> =
                    Tasks.forException(UnsupportedOperationException("no Play Store here"))
            })
        }
    }
}
