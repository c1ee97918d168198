package br.cdn.tv.br.stbnative.presentation.profile.language

/** Progress of a language change. */
enum class ViewState { Fail, Loading, Success }
