// Stand-in for the CalnoLix backend's nonce endpoint, which can't be had here: a MockWebServer Dispatcher.
// POST /api/v1/nonce with {"org_id","app_id","platform"} issues a fresh random challenge under a new id.
package io.calnolix.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class NonceBackend : Dispatcher() {

    /** Issued challenges by id, as the backend keeps them to check the tokens later. */
    val challenges = ConcurrentHashMap<String, String>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/api/v1/nonce") return MockResponse().setResponseCode(404)
        val orgId = runCatching { JSONObject(request.body.clone().readUtf8()).optString("org_id") }.getOrDefault("")
        if (orgId.isEmpty()) return MockResponse().setResponseCode(400)
        val id = UUID.randomUUID().toString()
        val challenge = UUID.randomUUID().toString()
        challenges[id] = challenge
        return MockResponse().setBody(JSONObject().put("attest_challenge", challenge).put("id", id).toString())
    }
}
