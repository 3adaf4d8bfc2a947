/*
 * Holds one decoded event: its code and its numbered parameters.
 */
package com.quametix.client.photon

data class EventData(
    val code: Int,
    val parameters: Map<Int, Any?>
)
