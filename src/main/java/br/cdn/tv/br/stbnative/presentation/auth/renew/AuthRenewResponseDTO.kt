package br.cdn.tv.br.stbnative.presentation.auth.renew

/** A token issued for a refresh token, valid for lifetime seconds. */
data class AuthRenewResponseDTO(val token: String, val lifetime: Long)
