/*
 * Routes decoded Photon responses and events to a MarketPacketListener. Each message's code is
 * taken from its parameter map when present. The matching AlbionOperations parser then turns the
 * parameters into player, location or order data for the listener. Requests are ignored. Any
 * exception thrown while parsing, or by the listener, is caught, so one bad message does not stop
 * later ones.
 */
package com.quametix.client.photon

import com.quametix.client.logging.LogRepository

class AlbionMarketPhotonReceiver(private val listener: MarketPacketListener) : PhotonParser() {

    override fun onResponse(operationCode: Int, returnCode: Short, debugMessage: String, parameters: Map<Int, Any?>) {
        try {
            // Parameter 253 is preferred over 252, and the operationCode argument decides only
            // when neither is usable. Codes not listed here make no listener call.
            when (resolveCode(operationCode, parameters[253], parameters[252])) {
                2 -> {
                    val join = AlbionOperations.parseJoinResponse(parameters)
                    listener.onJoinResponseReceived(join.playerName, join.location)
                }

                81 -> listener.onMarketOffersReceived(AlbionOperations.parseMarketOrders(parameters))
                82 -> listener.onMarketRequestsReceived(AlbionOperations.parseMarketOrders(parameters))
                95 -> listener.onItemHistoryReceived(AlbionOperations.parseItemHistoryLocation(parameters))
                250 -> listener.onGoldHistoryReceived()
            }
        } catch (exception: Exception) {
            LogRepository.error("Yanıt işleme hatası: ${exception.message}", "Protocol18")
        }
    }

    override fun onRequest(operationCode: Int, parameters: Map<Int, Any?>) = Unit

    override fun onEvent(code: Int, parameters: Map<Int, Any?>) {
        try {
            if (resolveCode(code, parameters[252]) == 2) {
                val playerName = parameters[2]?.toString().orEmpty()
                val location = parameters[8]?.toString().orEmpty()
                // An event with neither field set is dropped rather than reported as two empty
                // strings.
                if (playerName.isNotBlank() || location.isNotBlank()) {
                    listener.onJoinResponseReceived(playerName, location)
                }
            }
        } catch (exception: Exception) {
            // Malformed events are ignored
        }
    }

    // Uses the first non-null code parameter if it is a valid byte value, otherwise the fallback
    private fun resolveCode(fallback: Int, vararg values: Any?): Int {
        // Example: a Byte of -1 gives 255, a Long of 300 fails the 0..255 check and gives the
        // fallback, and "81" gives 81.
        val raw = values.firstNotNullOfOrNull { it } ?: return fallback
        return when (raw) {
            is Byte -> raw.toInt() and 0xFF
            is Number -> raw.toInt()
            is String -> raw.toIntOrNull() ?: return fallback
            else -> fallback
        }.takeIf { it in 0..255 } ?: fallback
    }
}
