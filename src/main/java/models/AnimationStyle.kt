package models

/** Anim resource ids, -1 for none. */
class AnimationStyle(@JvmField val entranceAnimation: Int, @JvmField val exitAnimation: Int)
