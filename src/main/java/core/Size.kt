/*
 * Mutable width and height; the Java factories read and reassign these fields directly.
 */
package core

data class Size(@JvmField var width: Int, @JvmField var height: Int)
