/*
 * Maps three visibility values to the matching View constants for setVisibility.
 */
package enums

import android.view.View

enum class ViewVisibility(private val viewVisibility: Int) {
    VISIBLE(View.VISIBLE), INVISIBLE(View.INVISIBLE), GONE(View.GONE);

    fun toViewVisibility(): Int = viewVisibility
}
