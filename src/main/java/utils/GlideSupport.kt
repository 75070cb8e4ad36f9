/*
 * Reports whether Glide's main class can be loaded at runtime.
 */
package utils

object GlideSupport {
    @JvmStatic
    fun isAvailable(): Boolean = try {
        Class.forName("com.bumptech.glide.Glide")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
