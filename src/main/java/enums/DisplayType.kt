/*
 * A single display type, FULLSCREEN, accepted by WidgetFactory.createFullscreenImageContainer.
 */
package enums

enum class DisplayType { FULLSCREEN }
