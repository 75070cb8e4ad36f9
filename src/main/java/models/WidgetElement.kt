package models

import enums.ElementType

/** item is a Widget for WIDGET and a ContainerWidget for CONTAINER. */
class WidgetElement(@JvmField val type: ElementType, @JvmField val item: Any)
