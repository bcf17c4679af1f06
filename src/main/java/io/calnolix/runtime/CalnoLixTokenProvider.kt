/*
 * Supplies the values sent as the CalnoLix token, device-id and tenant-id headers.
 */
package io.calnolix.runtime

interface CalnoLixTokenProvider {
    val token: String
    val id: String
    val tenantId: String
}
