package com.quametix.client.network.pow

/**
 * Holds a challenge's key and its wanted bit-pattern string from the server.
 */
data class PowRequest(val key: String, val wanted: String)
