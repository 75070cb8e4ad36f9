package styles

/** content is a media URL or null. */
class Background(@JvmField val color: String?, @JvmField val content: String?)
