/*
 * Holds one decoded operation response with its return code, debug message and parameters.
 */
package com.quametix.client.photon

data class OperationResponse(
    val operationCode: Int,
    val returnCode: Short,
    val debugMessage: String,
    val parameters: Map<Int, Any?>
)
