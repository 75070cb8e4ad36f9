package styles

/** size is in sp; name is a font resource name. */
class Font(@JvmField val size: Int, @JvmField val color: String?, @JvmField val name: String)
