/*
 * Gives subclasses an action bar taken from their layout. After setContentView inflates a layout,
 * any view with id tool_bar that is a Toolbar goes through setSupportActionBar, which keeps it in
 * toolbar and turns on the up and home buttons. Subclasses also get an empty click handler and a
 * toast helper that skips empty text.
 */
package com.Lanbevex.LibraryApp

import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.Lanbevex.LibraryApp.utils.Utils

abstract class BaseActivity : AppCompatActivity(), View.OnClickListener {

    var toolbar: Toolbar? = null

    private fun setDisplayHomeAsUpEnabled(booleanValue: Boolean) {
        this.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(booleanValue)
            setHomeButtonEnabled(booleanValue)
        }
    }

    override fun setSupportActionBar(toolbar: Toolbar?) {
        this.toolbar = toolbar
        super.setSupportActionBar(toolbar)
        setDisplayHomeAsUpEnabled(true)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        //setup toolbar if exists
        val toolBar = findViewById<View>(R.id.tool_bar)
        if (toolBar is Toolbar) {
            setSupportActionBar(toolBar)
        }
    }

    override fun onClick(view: View) {
        // No default action
    }

    fun showToast(msg: String) {
        if (!TextUtils.isEmpty(msg)) Utils.showToast(this, msg, Toast.LENGTH_SHORT)
    }
}
