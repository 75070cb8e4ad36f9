/*
 * A container's stacking direction; applyLayoutGravity centres its children across it.
 */
package enums

enum class LayoutPosition { VERTICAL, HORIZONTAL }
