/*
 * Loads a file or bitmap into an ImageView through Glide, posting the work to the main thread so
 * it may be called from any thread.
 */
package handlers

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import sdk.SdkInstance
import shared.GlobalResources

object ImageLoader {

    /** Loads a File or Bitmap into imageView on the main thread, corners rounded by radius dp when above 0. */
    @JvmStatic
    fun loadImage(context: Context, sdk: SdkInstance, radius: Int, image: Any, imageView: ImageView, isGif: Boolean) {
        GlobalResources.mainThreadHandler().post {
            try {
                val glide = Glide.with(context)
                val request: RequestBuilder<*> = (if (isGif) glide.asGif() else glide.asBitmap()).load(image)
                // Radius is in dp: 8 at density 2.0 gives 16 px, and the cast truncates, so 3 at
                // 1.5 gives 4.
                val corners = (radius * context.resources.displayMetrics.density).toInt()
                (if (radius > 0) request.transform(RoundedCorners(corners)) else request).into(imageView)
            } catch (t: Throwable) {
                // A failure is logged at level 1 and swallowed, so the view keeps whatever it
                // showed.
                sdk.logger.logThrowable(1, t) { "InApp_8.1.1_ImageLoader loadImage() : " }
            }
        }
    }
}
