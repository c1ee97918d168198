/*
 * A Glide bitmap transformation that leaves logos of kind 0 untouched, halves every other kind,
 * and is keyed by kind for caching.
 */
package app.vod

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/** Logo transformation: 0 main logo as loaded, 1 footer logo at half size. */
class LogoTransform(val kind: Int) : BitmapTransformation() {
    /**
     * The requested output size is ignored. For example, 200x80 becomes 100x40, and maxOf keeps a
     * 1-pixel side from reaching 0.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        if (kind == 0) toTransform
        else Bitmap.createScaledBitmap(toTransform, maxOf(1, toTransform.width / 2), maxOf(1, toTransform.height / 2), true)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("app.vod.LogoTransform$kind".toByteArray())
    }

    /**
     * Equality and hash by kind let Glide treat two instances of the same kind as one
     * transformation.
     */
    override fun equals(other: Any?) = other is LogoTransform && other.kind == kind

    override fun hashCode() = kind + 31
}
