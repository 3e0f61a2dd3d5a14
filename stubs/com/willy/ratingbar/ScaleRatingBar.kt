package com.willy.ratingbar

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import be.weltedex.utils.extensions.dp2px

/**
 * Stand-in for com.willy:ratingbar's ScaleRatingBar, which no registry here serves: only the
 * member the app calls. setNumStars shows that many stars, each a plain solid amber dot.
 */
class ScaleRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    fun setNumStars(numStars: Int) {
        removeAllViews()
        repeat(numStars) {
            addView(View(context).apply {
                background = ShapeDrawable(OvalShape()).apply { paint.color = Color.rgb(0xFF, 0xB3, 0x00) }
            }, LayoutParams(16.dp2px(), 16.dp2px()))
        }
    }
}
