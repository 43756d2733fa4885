/*
 * Smooth-scrolls a RecyclerView, taking the scroll direction from the fragment's custom layout
 * manager.
 */
package com.Lanbevex.LibraryApp.fragments

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller

class MyCustomSmoothScroller(private val manager: MyLoansFragment.MyCustomLayoutManager, context: Context) :
    LinearSmoothScroller(context) {
    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
        return manager.computeScrollVectorForPosition(targetPosition)
    }

    // Scroll speed comes from the layout manager's milliseconds per inch
    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // Dividing by screen density gives milliseconds per pixel, e.g. 25 ms per inch at 400 dpi
        // gives 0.0625.
        return manager.MILLISECONDS_PER_INCH / displayMetrics.densityDpi
    }
}
