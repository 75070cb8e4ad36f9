/*
 * One in-app element: its id, kind, styled content and optional click actions.
 */
package models

import actions.Action
import enums.WidgetType

class Widget(
    @JvmField val id: Int,
    @JvmField val type: WidgetType,
    @JvmField val component: TextContent,
    @JvmField val actions: List<Action>?,
)
