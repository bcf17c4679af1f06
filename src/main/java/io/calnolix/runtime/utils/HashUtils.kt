package io.calnolix.runtime.utils

import java.security.MessageDigest

object HashUtils {

    /** SHA-256 of the string's UTF-8 bytes as 64 lowercase hex characters. */
    @JvmStatic
    fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
