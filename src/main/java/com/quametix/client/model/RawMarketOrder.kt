/*
 * Holds one market order as read; only locationId and auctionType are var, so only they can change
 * after construction.
 */
package com.quametix.client.model

data class RawMarketOrder(
    val id: Long = 0,
    val itemTypeId: String = "",
    val itemGroupTypeId: String = "",
    var locationId: String = "",
    val qualityLevel: Int = 1,
    val enchantmentLevel: Int = 0,
    val unitPriceSilver: Long = 0,
    val amount: Long = 0,
    var auctionType: String = "",
    val expires: String = "",
)
