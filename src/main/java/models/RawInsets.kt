package models

/** Percents: left and right of the device width, top and bottom of its height. */
class RawInsets(@JvmField val left: Double, @JvmField val right: Double, @JvmField val top: Double, @JvmField val bottom: Double)
