/*
 * Wraps a click lambda as a View.OnClickListener, which View.singleClick installs. A suppressed
 * click does not update lastClick, so the window counts from the last click that actually ran.
 */
package com.Lanbevex.LibraryApp.reader.utils

import android.view.View

// Ignores clicks that come within DOUBLE_CLICK_TIMEOUT milliseconds of the last handled one
class SingleClickListener(private val click: (View) -> Unit) : View.OnClickListener {

    /**
     * Zero lets the first click pass, because the elapsed time is then the whole epoch time.
     */
    private var lastClick: Long = 0
    override fun onClick(v: View) {
        if (timeSinceLastClick > DOUBLE_CLICK_TIMEOUT) {
            lastClick = System.currentTimeMillis()
            click.invoke(v)
        }
    }

    private val timeSinceLastClick: Long
        get() = System.currentTimeMillis() - lastClick


    companion object {
        private const val DOUBLE_CLICK_TIMEOUT = 2500
    }
}

fun View.singleClick(l: (View) -> Unit) = setOnClickListener(SingleClickListener(l))
