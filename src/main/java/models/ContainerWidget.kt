/*
 * A container's id, style, stacking direction and child elements, exposed to Java as fields.
 */
package models

import enums.LayoutPosition
import styles.BaseStyle

class ContainerWidget(
    @JvmField val id: Int,
    @JvmField val style: BaseStyle,
    @JvmField val orientation: LayoutPosition,
    @JvmField val children: List<WidgetElement>,
)
