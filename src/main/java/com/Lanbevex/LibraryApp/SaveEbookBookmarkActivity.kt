/*
 * Lets the user confirm or edit a name for an e-book bookmark and hands only that text back to the
 * caller under "bookmarkName" with RESULT_OK, with no network request.
 */
package com.Lanbevex.LibraryApp

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.Lanbevex.LibraryApp.services.MessageHandler

class SaveEbookBookmarkActivity :Activity()
{
    var currentLbl = ""


    private var messageHandler: MessageHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE);
       // ColorDrawable(0) is fully transparent, the same as Color.TRANSPARENT, so only the dialog
       // layout is drawn.
       this.window.setBackgroundDrawable(ColorDrawable(0))
        setContentView(R.layout.activity_save_ebook_bookmark);
        currentLbl = getString(R.string.choose_bookmark_name)

        // The caller must pass "current_bookmark_label", which prefills the name field; a missing
        // extra makes !! throw.
        val defaultName = intent.getStringExtra("current_bookmark_label")!!
        findViewById<EditText>(R.id.tbNameOfEbookBookmark).setText(defaultName)

        messageHandler = MessageHandler(null, this.applicationContext)
        findViewById<TextView>(R.id.lblSaveEbookBookmark).text = currentLbl
    }
    fun save_Ebook_bookmark_click(v: View) {
        val  name = findViewById<EditText>(R.id.tbNameOfEbookBookmark).text.toString()
        if (name.isNullOrBlank() || name.isNullOrEmpty())
        {
            Toast.makeText(applicationContext, getText(R.string.warning_no_bookmark_name), Toast.LENGTH_SHORT)
                .show()
            return
        }
        else {
            // A fresh Intent is returned, so the caller receives only "bookmarkName", not the
            // extras this activity was started with.
            val ret_intent = Intent()
            ret_intent.putExtra("bookmarkName", name)
            setResult(RESULT_OK, ret_intent);
            finish();
        }
    }
}
