/*
 * Treats a URL as a GIF when its path ends in .gif, in any case.
 */
package utils

import android.net.Uri

object MediaUtils {
    @JvmStatic
    fun isGif(url: String): Boolean = Uri.parse(url).path?.endsWith(".gif", ignoreCase = true) == true
}
