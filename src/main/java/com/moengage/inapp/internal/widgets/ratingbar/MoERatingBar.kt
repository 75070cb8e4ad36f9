/*
 * A RatingBar whose filled stars can be tinted with one colour.
 */
package com.moengage.inapp.internal.widgets.ratingbar

import android.content.Context
import android.content.res.ColorStateList
import android.widget.RatingBar

class MoERatingBar(context: Context) : RatingBar(context) {
    /** Tints the stars. */
    fun setColor(color: Int) {
        // A single colour covers every view state, so pressing never changes it.
        progressTintList = ColorStateList.valueOf(color)
    }
}
