/*
 * Downloads media by URL into cacheDir/inapp/<campaignId>, naming each file by the hex MD5 of its
 * URL, and hands back the cached file on later calls. Bitmaps are decoded from that file, while
 * GIF and video callers get the file itself.
 */
package media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import sdk.SdkInstance
import java.io.File
import java.net.URL
import java.security.MessageDigest

/** Fetches each media URL once into the campaign's folder of the cache dir; null when it can't be fetched. */
class MediaLoader(private val context: Context, private val sdk: SdkInstance) {

    fun getBitmap(context: Context, url: String, campaignId: String): Bitmap? =
        fetch(context, url, campaignId)?.let { BitmapFactory.decodeFile(it.path) }

    fun getGifFile(url: String, campaignId: String): File? = fetch(context, url, campaignId)

    fun getVideoFile(url: String, campaignId: String): File? = fetch(context, url, campaignId)

    private fun fetch(context: Context, url: String, campaignId: String): File? = try {
        val dir = File(context.cacheDir, "inapp/$campaignId").apply { mkdirs() }
        // Each of the 16 digest bytes becomes two hex characters, so every name is 32 characters
        // long.
        val name = MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        val file = File(dir, name)
        if (!file.exists()) {
            // Writing to a .part file and renaming afterwards keeps an interrupted download from
            // being taken for a cached file.
            val part = File(dir, "$name.part")
            URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            part.renameTo(file)
        }
        file
    } catch (t: Throwable) {
        sdk.logger.logThrowable(1, t) { "InApp_8.1.1_MediaLoader fetch() : could not fetch $url" }
        null
    }
}
