/*
 * Converts market location identifiers between numeric codes and display names, and tags batches
 * of captured market orders with one location. resolveLocationName and resolveNumericLocationId
 * are the two lookups, and the normalize methods call both. The first order that carries a
 * locationId picks the location for the whole batch. The normalize methods change the orders they
 * receive: they fill blank locationIds, set auctionType, and return the same list with the chosen
 * display name.
 */
package com.quametix.client.network

import com.quametix.client.model.RawMarketOrder

object LocationResolver {

    /**
     * Keys are raw ids, with several codes per city and two suffixed strings; resolveLocationName
     * checks the whole input and then each split token against this map.
     */
    private val KNOWN_LOCATIONS = mapOf(
        "3008" to "Martlock", "4002" to "Fort Sterling", "0007" to "Thetford",
        "1002" to "Lymhurst", "2004" to "Bridgewatch", "3005" to "Caerleon",
        "3003" to "Kara Pazar (Black Market)", "5003" to "Brecilien",
        "3004" to "Martlock", "4000" to "Fort Sterling", "0000" to "Thetford",
        "1000" to "Lymhurst", "2000" to "Bridgewatch", "5000" to "Brecilien", "5001" to "Brecilien",
        "3301" to "Martlock Portal", "4301" to "Fort Sterling Portal", "0301" to "Thetford Portal",
        "1301" to "Lymhurst Portal", "2301" to "Bridgewatch Portal",
        "0402" to "Martlock",
        "5003_City_Caerleon" to "Caerleon", "5011_City_Caerleon" to "Caerleon"
    )

    /**
     * Keyword checks run in order, so "Kara" or "black" wins over any city name in the same
     * string; null or blank input falls back to "3003".
     */
    fun resolveNumericLocationId(input: String?): String {
        if (input.isNullOrBlank()) return "3003"
        if (input.contains("BLACK", true) || input.contains("Kara", true)) return "3003"
        if (input.contains("Martlock", true)) return "3008"
        if (input.contains("Sterling", true)) return "4002"
        if (input.contains("Thetford", true)) return "0007"
        if (input.contains("Lymhurst", true)) return "1002"
        if (input.contains("Bridgewatch", true)) return "2004"
        if (input.contains("Caerleon", true)) return "3005"
        if (input.contains("Brecilien", true)) return "5003"
        val trimmed = input.split(*charArrayOf())[0].trim()
        val parsed = trimmed.toIntOrNull()
        // The numeric form drops leading zeros, so "0301" becomes "301", except "0007", which is
        // kept as it is; a non-numeric first token yields "3003".
        return if (parsed != null) if (trimmed == "0007") "0007" else parsed.toString() else "3003"
    }

    fun resolveLocationName(rawLocation: String?): String {
        if (rawLocation.isNullOrBlank()) return "Bilinmiyor"
        // An exact key match wins first, e.g. "5003_City_Caerleon" gives "Caerleon - Pazar".
        KNOWN_LOCATIONS[rawLocation]?.let { return "$it - Pazar" }
        for (part in rawLocation.split(*charArrayOf())) {
            val t = part.trim()
            if (t.isNotEmpty()) { KNOWN_LOCATIONS[t]?.let { return "$it - Pazar" } }
        }
        if (rawLocation.contains("Martlock", true)) return "Martlock - Pazar"
        if (rawLocation.contains("Sterling", true)) return "Fort Sterling - Pazar"
        if (rawLocation.contains("Thetford", true)) return "Thetford - Pazar"
        if (rawLocation.contains("Lymhurst", true)) return "Lymhurst - Pazar"
        if (rawLocation.contains("Bridgewatch", true)) return "Bridgewatch - Pazar"
        if (rawLocation.contains("Caerleon", true)) return "Caerleon - Pazar"
        if (rawLocation.contains("Brecilien", true)) return "Brecilien - Pazar"
        if (rawLocation.contains("BLACKBANK", true) || rawLocation.contains("BLACKMARKET", true)) return "Kara Pazar (Black Market)"
        val parsed = rawLocation.split(*charArrayOf())[0].toIntOrNull()
        // Non-numeric input that matched nothing is returned raw, cut to 30 characters plus "..."
        // when longer.
        if (parsed == null) return if (rawLocation.length > 30) "${rawLocation.substring(0, 30)}..." else rawLocation
        return when (parsed) {
            // Numbers whose text is not a map key land here, e.g. "7" gives "Thetford - Pazar";
            // any other number, such as 9999, gives "Bilinmeyen Bölge (9999)".
            7 -> "Thetford - Pazar"; 1002 -> "Lymhurst - Pazar"; 2004 -> "Bridgewatch - Pazar"
            3003 -> "Kara Pazar (Black Market)"; 3005 -> "Caerleon - Pazar"
            3008 -> "Martlock - Pazar"; 4002 -> "Fort Sterling - Pazar"
            5003 -> "Brecilien - Pazar"; else -> "Bilinmeyen Bölge ($parsed)"
        }
    }

    fun detectServerFromIp(ipAddress: String?, currentServer: String): String {
        // A null or blank address keeps currentServer.
        if (ipAddress.isNullOrBlank()) return currentServer
        return when {
            ipAddress.startsWith("") || ipAddress.startsWith("") || ipAddress.startsWith("") ||
                    ipAddress.startsWith("") || ipAddress.startsWith("94.130") || ipAddress.startsWith("") -> "Europe"
            ipAddress.startsWith("") || ipAddress.startsWith("") -> "Asia"
            ipAddress.startsWith("") || ipAddress.startsWith("") ||
                    ipAddress.startsWith("") || ipAddress.startsWith("") -> "Americas"
            else -> currentServer
        }
    }

    fun normalizeOfferOrders(
        orders: List<RawMarketOrder>, currentLocation: String
    ): NormalizedOrderBatch {
        var locationName = currentLocation
        // Only the first order with a non-blank locationId decides the batch location; when there
        // is none, currentLocation is kept and the numeric id is derived from that name.
        val firstOrder = orders.firstOrNull { !it.locationId.isNullOrBlank() }
        if (firstOrder != null) {
            locationName = resolveLocationName(firstOrder.locationId)
        }

        val rawLoc = firstOrder?.locationId?.takeIf { it.isNotBlank() } ?: locationName
        // A blank, "-" or "Bilinmiyor" name gives "unknown", which the else branch below turns
        // into the "Bilinmiyor" name.
        var numericId = if (locationName.isNotBlank() && locationName != "-" && !locationName.contains("Bilinmiyor",true))
            resolveNumericLocationId(rawLoc) else "unknown"

        // Offer batches from the black market are reported as Caerleon: locationId "3003" resolves
        // to "Kara Pazar (Black Market) - Pazar" with id "3003", then both become "3005" and
        // "Caerleon - Pazar".
        if (numericId != "unknown" && (numericId == "3003" || locationName.contains("Caerleon",true) || locationName.contains("Kara",true))) {
            numericId = "3005"; locationName = "Caerleon - Pazar"
        } else if (numericId == "unknown") locationName = "Bilinmiyor"

        for (o in orders) {
            // Existing locationIds are kept; only blank ones get the batch id.
            if (o.locationId.isNullOrBlank()) o.locationId = numericId
            o.auctionType = "offer"
        }
        return NormalizedOrderBatch(locationName, orders)
    }

    fun normalizeRequestOrders(
        orders: List<RawMarketOrder>, currentLocation: String
    ): NormalizedOrderBatch {
        var locationName = currentLocation
        val firstOrder = orders.firstOrNull { !it.locationId.isNullOrBlank() }
        if (firstOrder != null) {
            locationName = resolveLocationName(firstOrder.locationId)
        }

        val rawLoc = firstOrder?.locationId?.takeIf { it.isNotBlank() } ?: locationName
        // Unlike offers, there is no "unknown" case here; a blank source resolves to "3003".
        var numericId = resolveNumericLocationId(rawLoc)

        // This reverses the offer rule: locationId "3005" yields "Caerleon - Pazar", so the batch
        // becomes id "3003" with the black market name.
        if (numericId == "3003" || numericId == "3005" || locationName.contains("Caerleon",true) || locationName.contains("Kara",true)) {
            locationName = "Kara Pazar (Black Market) - Pazar"; numericId = "3003"
        }
        for (o in orders) {
            if (o.locationId.isNullOrBlank()) o.locationId = numericId
            o.auctionType = "request"
        }
        return NormalizedOrderBatch(locationName, orders)
    }

    /**
     * Holds the input list itself, already changed, next to the chosen display name.
     */
    data class NormalizedOrderBatch(
        val locationName: String,
        val orders: List<RawMarketOrder>
    )
}
