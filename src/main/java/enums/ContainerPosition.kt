/*
 * Two horizontal placements, LEFT and RIGHT; each Campaign carries one as its position.
 */
package enums

enum class ContainerPosition { LEFT, RIGHT }
