/*
 * Marks an element as a WIDGET or a CONTAINER, with no other members.
 */
package enums

enum class ElementType { WIDGET, CONTAINER }
