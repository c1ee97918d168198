/*
 * Returns new Glide options on every call, bypassing both the memory and the disk cache, so every
 * logo load goes to the network.
 */
package imaging

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/** Glide options for the logos: no caching, so a changed server logo shows on the next load. */
object LogoRequestOptions {
    @JvmStatic
    fun create(): RequestOptions =
        RequestOptions.skipMemoryCacheOf(true).diskCacheStrategy(DiskCacheStrategy.NONE)
}
