/*
 * Reads the CalnoLix settings from the app's manifest meta-data when the provider is created, then
 * passes them to CalnoLix.init, which installs a Play Integrity token provider. The provider
 * serves no data: every query and change call returns null or zero.
 */
package io.calnolix.runtime

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.util.Log
import okhttp3.internal.toLongOrDefault

class CalnoLixInitProvider : ContentProvider() {

    companion object {
        private const val TAG = "CalnoLixInitProvider"
        private const val META_CALNOLIX_ENDPOINT = "io.calnolix.endpoint"
        private const val META_CALNOLIX_ORG_ID = "io.calnolix.org"
        private const val META_CLOUD_PROJECT_ID = "io.calnolix.cloudProjectId"
    }

    override fun onCreate(): Boolean {
        // Without a context nothing can be read, but returning true still reports the provider as
        // loaded.
        val ctx = context ?: return true

        try {
            val appInfo = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
            val metaData = appInfo.metaData
            val calnolixEndpoint = metaData?.getString(META_CALNOLIX_ENDPOINT)?.trim('/') ?: throw IllegalStateException("Missing <meta-data android:name=\"$META_CALNOLIX_ENDPOINT\"> in AndroidManifest.xml")
            val calnolixOrgId = metaData.getString(META_CALNOLIX_ORG_ID) ?: throw IllegalStateException("Missing <meta-data android:name=\"$META_CALNOLIX_ORG_ID\"> in AndroidManifest.xml")
            val nonceUrl = "$calnolixEndpoint/api/v1/nonce"
            // A value that is present but not a number becomes -1, which the token provider treats
            // as no cloud project. Only a missing value throws.
            val cloudProjectId = metaData.getString(META_CLOUD_PROJECT_ID)?.toLongOrDefault(-1)
                ?: throw IllegalStateException("Missing or invalid <meta-data android:name=\"$META_CLOUD_PROJECT_ID\"> in AndroidManifest.xml")

            CalnoLix.init(ctx, calnolixOrgId, cloudProjectId, nonceUrl)
        } catch (e: Exception) {
            Log.e(TAG, "CalnoLix auto-init failed", e)
        }

        return true
    }

    override fun query(uri: Uri, projection: Array<out String?>?, selection: String?, selectionArgs: Array<out String?>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String?>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String?>?): Int = 0
}
