/*
 * Holds four whole-number edge sizes, named left, right, top and bottom.
 */
package models

data class Insets(@JvmField val left: Int, @JvmField val right: Int, @JvmField val top: Int, @JvmField val bottom: Int)
