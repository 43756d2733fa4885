// Stand-in for ShimmerRecyclerView (not served by any registry): a RecyclerView whose loading placeholder
// is shown as a dimmed list while showShimmer() is in force.
package com.todkars.shimmer

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class ShimmerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    fun showShimmer() {
        alpha = 0.4f
    }

    fun hideShimmer() {
        alpha = 1f
    }
}
