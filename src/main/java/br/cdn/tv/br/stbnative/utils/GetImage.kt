package br.cdn.tv.br.stbnative.utils

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/** Glide request manager for loading [url] in [context]. */
fun getImage(url: String, context: Context): RequestManager = Glide.with(context)
