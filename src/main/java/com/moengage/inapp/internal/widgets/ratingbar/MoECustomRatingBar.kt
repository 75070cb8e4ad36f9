/*
 * A plain RatingBar subclass; RatingBarFactory sets its stars, size and background.
 */
package com.moengage.inapp.internal.widgets.ratingbar

import android.content.Context
import android.widget.RatingBar

class MoECustomRatingBar(context: Context) : RatingBar(context)
