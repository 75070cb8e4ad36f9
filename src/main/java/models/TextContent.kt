package models

import styles.BaseStyle

/** content is the text, or the media URL of a media widget. */
open class TextContent(@JvmField val content: String, @JvmField val style: BaseStyle)
