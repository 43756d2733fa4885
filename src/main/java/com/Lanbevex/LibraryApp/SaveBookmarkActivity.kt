/*
 * Shows a dialog-style screen for naming an audio bookmark at a playback position the caller
 * passes in, and saves it through MessageHandler. onCreate must run first, because it reads the
 * position and product id that the click handler later sends along with the name. On a non-null
 * JSON reply, the saved bookmark goes back to the caller as a JSON string under "bookmark" with
 * RESULT_OK.
 */
package com.Lanbevex.LibraryApp

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.Lanbevex.LibraryApp.Helpers.PlayerHelper
import com.Lanbevex.LibraryApp.entities.BookmarkType
import com.Lanbevex.LibraryApp.entities.User
import com.Lanbevex.LibraryApp.player.MyExoPlayer
import com.Lanbevex.LibraryApp.services.IMessage
import com.Lanbevex.LibraryApp.services.MessageHandler
import com.Lanbevex.LibraryApp.utils.Utils

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class SaveBookmarkActivity:Activity()
{
    /**
     * Must hold a whole number, since onCreate calls toLong() on it for the label; it is sent
     * unchanged to createBookmark.
     */
    var currentPos = ""
    var currentProductId =""

    private var messageHandler: MessageHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.activity_save_bookmark);
        // Both extras are required: a missing one makes !! throw and the activity fails to start.
        currentPos = intent.getStringExtra("current_pos")!!
        currentProductId = intent.getStringExtra("current_productId")!!

        messageHandler = MessageHandler(null, this.applicationContext)

        val playerHelper = PlayerHelper()
        findViewById<TextView>(R.id.lblSaveBookmarkPos).text = getString(R.string.create_new_bookmark_at) + " "+playerHelper.convertToTime(currentPos.toLong(), true)
    }
    fun save_bookmark_click(v: View) {
        val  name = findViewById<EditText>(R.id.tbNameOfBookmark).text.toString()
        // isNullOrBlank already covers the empty case, so a name of only spaces gets a toast and
        // nothing is sent.
        if (name.isNullOrBlank() || name.isNullOrEmpty())
        {
            Toast.makeText(applicationContext, getString(R.string.enter_bookmark_name), Toast.LENGTH_SHORT).show()
            return
        }
        else {
            val iSaveBookmark: IMessage = object : IMessage
            {
                override fun onResponse(data: JSONArray?) {
                }
                override fun onError(msg: String?) {
                    Utils.showToast(applicationContext, resources.getString(R.string.error), Toast.LENGTH_LONG);
                }
                override fun onResponse(data: String) {
                    Timber.d(data)
                }
                // Only a non-null object closes the screen; a null reply leaves it open with no
                // message. The reply is written into the intent that started this activity.
                override fun onResponse(data: JSONObject?) {
                    if (data != null) {
                        val ret_intent = intent
                        ret_intent.putExtra("bookmark", data.toString())
                        setResult(Activity.RESULT_OK, ret_intent);
                        finish();
                    }
                }
            }

        // When the player reports stopped, no request is made and finish runs without setResult,
        // so the caller gets the default RESULT_CANCELED.
        if (!MyExoPlayer.stopped) {

            MessageHandler(iSaveBookmark, applicationContext).createBookmark(User.identity, currentProductId, BookmarkType.Manual.value, name, currentPos)
        } else{
        Toast.makeText(applicationContext, "Played Stopped", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
    }
}
