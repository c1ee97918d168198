/*
 * Coil listener whose only override is onError. It logs a warning with the request data and the
 * throwable, labelling kind 4 as category and any other kind as channel.
 */
package image

import android.util.Log
import coil.request.ErrorResult
import coil.request.ImageRequest

/** Logs a logo that failed to load (kind 4: category row, 5: channel row); Coil shows the error drawable. */
class ImageErrorListener(holder: Any, private val kind: Int) : ImageRequest.Listener {
    override fun onError(request: ImageRequest, result: ErrorResult) {
        Log.w("ImageErrorListener", "logo ${if (kind == 4) "category" else "channel"} ${request.data}", result.throwable)
    }
}
