package resources

import sdk.library.R

object Drawables {
    /** Placeholder shown when the close button's own image can't be fetched. */
    @JvmField
    val closeButton: Int = R.drawable.close_button
}
