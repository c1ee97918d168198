package br.cdn.tv.br.stbnative.presentation.auth

/** The login answer; kept as JSON under "userData". */
data class AuthResponseDTO(
    val token: String,
    val refreshToken: String,
    val lifetime: Long,
    val name: String,
    val email: String,
    val parentalRating: Int,
    val parentalMode: String,
    val pin: String,
    val vodVisibility: Boolean,
    /** "false" while the user's e-mail is not confirmed; absent when the server does not say. */
    val validated_email: String?
)
