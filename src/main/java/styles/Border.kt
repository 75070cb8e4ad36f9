package styles

/** width and radius are in dp. */
class Border(@JvmField val width: Double, @JvmField val radius: Double, @JvmField val color: String)
