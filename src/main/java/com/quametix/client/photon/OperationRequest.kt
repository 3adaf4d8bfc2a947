/*
 * Holds one decoded operation request: its code and its numbered parameters.
 */
package com.quametix.client.photon

data class OperationRequest(
    val operationCode: Int,
    val parameters: Map<Int, Any?>
)
