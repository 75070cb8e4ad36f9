package rating

import models.TextContent
import styles.BaseStyle

/** ratingIcons maps a whole-star rating to its icon. */
class RatingWidgetContent(content: String, style: BaseStyle, val ratingIcons: Map<Int, RatingIcon>) :
    TextContent(content, style)
