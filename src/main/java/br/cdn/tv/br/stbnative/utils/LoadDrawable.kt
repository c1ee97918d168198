/*
 * Queues a Coil request on the context's shared image loader and returns at once; target receives
 * the result later through Coil's Target callbacks.
 */
package br.cdn.tv.br.stbnative.utils

import android.content.Context
import coil.imageLoader
import coil.request.ImageRequest
import coil.target.Target

/** Loads the image at [url] in the background and hands the drawable to [target]. */
fun loadDrawableFromUrl(context: Context, url: String, target: Target) {
    context.imageLoader.enqueue(ImageRequest.Builder(context).data(url).target(target).build())
}
