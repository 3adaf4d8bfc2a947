/*
 * Turns Photon parameter maps into typed values: join details, a history location string and
 * market orders. Orders arrive as a collection of JSON strings under key 0. Each string is parsed
 * on its own, with key lookups that ignore letter case, so one malformed entry is dropped without
 * affecting the rest.
 */
package com.quametix.client.photon

import com.quametix.client.model.RawMarketOrder

import org.json.JSONObject

object AlbionOperations {

    data class JoinResponse(
        val userObjectId: Int,
        val playerName: String,
        val location: String
    )

    fun parseJoinResponse(parameters: Map<Int, Any?>): JoinResponse {
        /**
         * A missing or non-numeric parameter 0 gives 0, and missing names or locations give empty
         * strings.
         */
        val userObjectId = (parameters[0] as? Number)?.toInt() ?: 0
        val playerName = parameters[2]?.toString().orEmpty()
        val location = parameters[8]?.toString().orEmpty()
        return JoinResponse(userObjectId, playerName, location)
    }

    fun parseMarketOrders(parameters: Map<Int, Any?>): List<RawMarketOrder> {
        val raw = parameters[0] ?: return emptyList()
        // Only arrays and iterables are accepted. Any other value under key 0 yields an empty
        // list, as does a missing key.
        val jsonItems = when (raw) {
            is Array<*> -> raw.asIterable()
            is Iterable<*> -> raw
            else -> return emptyList()
        }

        return jsonItems.mapNotNull { item ->
            val json = item?.toString()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            parseOrderJson(json)
        }
    }

    fun parseItemHistoryLocation(parameters: Map<Int, Any?>): String {
        return parameters[7]?.toString().orEmpty()
    }

    /**
     * Returns null when the text is not a JSON object, so mapNotNull skips it. Missing fields fall
     * back to defaults: quality 1, enchantment 0, other numbers 0 and strings empty.
     */
    private fun parseOrderJson(json: String): RawMarketOrder? {
        return try {
            val obj = JSONObject(json)
            RawMarketOrder(
                id = obj.optLongCaseInsensitive("Id"),
                itemTypeId = obj.optStringCaseInsensitive("ItemTypeId"),
                itemGroupTypeId = obj.optStringCaseInsensitive("ItemGroupTypeId"),
                locationId = obj.optStringCaseInsensitive("LocationId"),
                qualityLevel = obj.optIntCaseInsensitive("QualityLevel", 1),
                enchantmentLevel = obj.optIntCaseInsensitive("EnchantmentLevel", 0),
                unitPriceSilver = obj.optLongCaseInsensitive("UnitPriceSilver"),
                amount = obj.optLongCaseInsensitive("Amount"),
                auctionType = obj.optStringCaseInsensitive("AuctionType"),
                expires = obj.optStringCaseInsensitive("Expires")
            )
        } catch (exception: Exception) {
            null
        }
    }

    /**
     * Tries the exact name first, then scans every key and returns the first that matches ignoring
     * case. For example, "itemtypeid" is found when asked for "ItemTypeId". Returns null when
     * nothing matches.
     */
    private fun JSONObject.findKey(target: String): String? {
        if (has(target)) return target
        val it = keys()
        while (it.hasNext()) {
            val key = it.next()
            if (key.equals(target, ignoreCase = true)) return key
        }
        return null
    }

    private fun JSONObject.optStringCaseInsensitive(name: String): String {
        val key = findKey(name) ?: return ""
        // An explicit JSON null gives the same result as a missing key.
        return if (isNull(key)) "" else optString(key, "")
    }

    private fun JSONObject.optLongCaseInsensitive(name: String, default: Long = 0): Long {
        val key = findKey(name) ?: return default
        return if (isNull(key)) default else optLong(key, default)
    }

    private fun JSONObject.optIntCaseInsensitive(name: String, default: Int = 0): Int {
        val key = findKey(name) ?: return default
        return if (isNull(key)) default else optInt(key, default)
    }
}
