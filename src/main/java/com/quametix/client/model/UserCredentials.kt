/*
 * Holds login details, with the API address defaulting to a companion constant that callers can
 * also read directly.
 */
package com.quametix.client.model

data class UserCredentials(
    val username: String = "",
    val password: String = "",
    val apiUrl: String = DEFAULT_API_URL,
    val rememberMe: Boolean = true,
) {
    companion object {
        const val DEFAULT_API_URL = "https://www.api-host.example"
    }
}
