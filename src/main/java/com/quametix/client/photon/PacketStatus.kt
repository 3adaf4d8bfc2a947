/*
 * Outcomes a packet check can report: success, a disconnect command, or a header, CRC or
 * encryption failure.
 */
package com.quametix.client.photon

enum class PacketStatus {
    UNDEFINED,
    SUCCESS,
    DISCONNECT_COMMAND,
    INVALID_HEADER,
    INVALID_CRC,
    ENCRYPTED
}
