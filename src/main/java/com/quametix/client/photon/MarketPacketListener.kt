/*
 * Receives parsed join, item history, gold history and market order results from
 * AlbionMarketPhotonReceiver, one method per recognised code.
 */
package com.quametix.client.photon

import com.quametix.client.model.RawMarketOrder

interface MarketPacketListener {
    fun onJoinResponseReceived(playerName: String, location: String)
    fun onItemHistoryReceived(location: String)
    fun onMarketOffersReceived(orders: List<RawMarketOrder>)
    fun onMarketRequestsReceived(orders: List<RawMarketOrder>)
    fun onGoldHistoryReceived()
}
