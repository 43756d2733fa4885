/*
 * Shows the terms of use as a choice the user must make before leaving. Accepting saves consent
 * through Gdpr and, if not done before, sends a logged-in metric. Rejecting asks for confirmation,
 * then logs out and ends the process. Gdpr is built from the session's card in onCreate, so the
 * lateinit fields it fills must be set before either button handler runs. When launched with
 * ShowOnly, the screen becomes a read-only view with a single close button.
 */
package com.Lanbevex.LibraryApp.fragments

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.Lanbevex.LibraryApp.Helpers.Gdpr
import com.Lanbevex.LibraryApp.Helpers.Metrics
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.services.MessageHandler
import com.Lanbevex.LibraryApp.utils.MetricsType
import com.Lanbevex.LibraryApp.utils.SessionUtil
import kotlin.system.exitProcess

class ConfirmTermsOfUse : AppCompatActivity() {
    private lateinit var sessionUtil: SessionUtil
    private lateinit var gdprConsent: Gdpr

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_confirm_terms_of_use)

        val context: Context = this
        sessionUtil = SessionUtil(context)
        val cardConnectedToUser = sessionUtil.card
        gdprConsent = Gdpr(context, cardConnectedToUser)

        // When Gdpr reports no updated terms, the two texts and the divider about changed terms
        // are hidden.
        if (!gdprConsent.updatedTerms) {
            findViewById<TextView>(R.id.textView72).visibility = TextView.GONE
            findViewById<TextView>(R.id.textView75).visibility = TextView.GONE
            findViewById<View>(R.id.delimiter1).visibility = TextView.GONE
        }
        val onlyShow = intent.getBooleanExtra("ShowOnly", false)
        // Show-only mode hides those same views whatever updatedTerms says. Reject becomes
        // INVISIBLE rather than GONE, so it still takes up its space in the layout.
        if (onlyShow) {
            findViewById<TextView>(R.id.textView72).visibility = TextView.GONE
            findViewById<TextView>(R.id.textView75).visibility = TextView.GONE
            findViewById<View>(R.id.delimiter1).visibility = TextView.GONE
            findViewById<Button>(R.id.btnConfirm).text = getString(R.string.close)
            findViewById<Button>(R.id.btnReject).visibility = View.INVISIBLE
        }
    }

    fun onButtonAccept(v: View) {
        gdprConsent.saveUserConsent()
        val context: Context = this
        val metrics = Metrics(context)

        // userLoggedInSent is nullable, and !! throws NullPointerException if it is null. Once the
        // metric has been sent, the session records it, so later accepts skip this block.
        if (!metrics.userLoggedInSent!!) {
            // A null callback means the metrics response is not handled here.
            val messageHandler = MessageHandler(null, context)
            messageHandler.sendMetrics(metrics, MetricsType.LOGGEDIN)
            sessionUtil.saveUserLoggedInMetricsSent()
        }
        finish()
    }

    fun onButtonLogOut(v: View) {
        // One listener serves both dialog buttons, and whichButton tells which button was pressed.
        showDialog(R.string.gdpr_confirm_exit, R.string.ok, R.string.cancel, { dialog: DialogInterface, whichButton: Int ->
            runOnUiThread {
                when (whichButton) {
                    AlertDialog.BUTTON_POSITIVE -> {
                        sessionUtil.logout()
                        // finishAffinity closes every activity below this one in the task, and
                        // exitProcess(0) then ends the process, so nothing after it runs.
                        finishAffinity()
                        exitProcess(0)
                    }
                    AlertDialog.BUTTON_NEGATIVE -> dialog.cancel()
                }
            }
        })
    }

    override fun onBackPressed() {
        // The back button is disabled in this activity.
        // To close the activity you must make a choice first!
    }

    private fun showDialog(messageId: Int, yesId: Int, noId: Int, onClickListener: DialogInterface.OnClickListener) {
        val inflater = layoutInflater
        // The layout is inflated with a null root because the dialog supplies the parent view when
        // setView attaches it.
        val dialogLayout = inflater.inflate(R.layout.standard_message_dialog, null)
        val text = dialogLayout.findViewById<TextView>(R.id.dialog_message)
        text.setText(messageId)
        val dialog = AlertDialog.Builder(this)
                .setView(dialogLayout)
                .setPositiveButton(yesId, onClickListener)
                .setNegativeButton(noId, onClickListener)
                .setOnDismissListener {

                }.create()
        dialog?.show()
    }
}
