/*
 * Maps message type codes to request, response and event; unknown codes give null.
 */
package com.quametix.client.photon

enum class MessageType(val code: Int) {
    OPERATION_REQUEST(2),
    OPERATION_RESPONSE(3),
    EVENT(4);

    companion object {
        fun fromCode(code: Int): MessageType? = values().firstOrNull { it.code == code }
    }
}
