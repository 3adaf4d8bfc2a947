/*
 * Maps command type codes in a packet to named commands; fromCode returns null for any code not
 * listed.
 */
package com.quametix.client.photon

enum class CommandType(val code: Int) {
    DISCONNECT(4),
    SEND_RELIABLE(6),
    SEND_UNRELIABLE(7),
    SEND_FRAGMENT(8);

    companion object {
        fun fromCode(code: Int): CommandType? = values().firstOrNull { it.code == code }
    }
}
