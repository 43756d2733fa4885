/*
 * Shows a settings screen whose toggles and seek bar edit per-card preferences and write each
 * change straight to SharedPreferences. onCreateView builds the screen in order: initUI reads the
 * current values from SessionUtil into fields, attaches listeners and builds three dialogs, and
 * then setPreferencesToUI copies those fields onto the widgets. Widget listeners update the fields
 * and call saveSettings, which writes every field back as a string. The isLoading flag is cleared
 * in onActivityCreated, and it keeps the beta-info dialog from appearing while stored values are
 * pushed into toggles whose listeners are already attached. A rate button leads through a chain of
 * dialogs to the app's store page or to an email chooser.
 */
package com.Lanbevex.LibraryApp.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton

import androidx.fragment.app.Fragment

import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.entities.Global
import com.Lanbevex.LibraryApp.utils.SessionUtil

import timber.log.Timber

class SettingsFragment : Fragment() {

    private var sessionUtil: SessionUtil? = null

    // Preferences
    private lateinit var jumpSecsArray: Array<String>
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * True until onActivityCreated, which runs after onCreateView has pushed the stored values
     * into the toggles; the beta toggle listener checks it so restoring a checked state does not
     * pop up the info dialog.
     */
    private var isLoading = true
    /**
     * Jump step kept as text; it must equal one entry of the pref_list_jump array for the seek bar
     * position to be found. initUI replaces this default with the value from SessionUtil.
     */
    private var jump_fwd = "30"
    private var show_outdated_loans = false


    private var use_wifi_only = false
    private var search_audio = true
    private var search_ebook = true
    private var showBetaFeatures = false

    /**
     * All three dialogs reuse the rate_dialog layout; rateDialog opens storeDialog on yes and
     * mailDialog on no.
     */
    private lateinit var rateDialog: Dialog
    private lateinit var storeDialog: Dialog
    private lateinit var mailDialog: Dialog

    // UI
    private lateinit var seek_bar: SeekBar
    private lateinit var jump_seconds_text: TextView
    private lateinit var toggle_outdated_loans: ToggleButton
    private lateinit var toggle_wifi: ToggleButton
    private lateinit var toggle_search_audio: ToggleButton
    private lateinit var toggle_search_ebook: ToggleButton
    private lateinit var toggle_showBetaFeature: ToggleButton
    private lateinit var textShowBetaFeatures: TextView

    // region OVERRIDE METHODS


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        isLoading = false
    }

    /**
     * Writes all six fields on every call, not just the one that changed, so each key holds the
     * fragment's whole current state; booleans are stored as "true"/"false" strings, and apply()
     * updates memory at once and writes to disk in the background.
     */
    private fun saveSettings()  {
        val editor = sharedPreferences.edit() //Define preference editor
        editor?.putString(getString(R.string.pref_outdated_loans), show_outdated_loans.toString()) // Save value
        editor?.putString(getString(R.string.pref_wifi_only), use_wifi_only.toString()) // Save value
        editor?.putString(getString(R.string.audiobooks), search_audio.toString()) // Save value
        editor?.putString(getString(R.string.ebooks), search_ebook.toString()) // Save value
        editor?.putString(getString(R.string.pref_jump_fwd), jump_fwd) // Save value
        editor?.putString("showBetaFeatures", showBetaFeatures.toString()) // Save value

        editor?.apply()


}

// endregion

// region INIT METHODS
// ============================================================================================ //
// INIT METHODS
// ============================================================================================ //
override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
): View? {
    val rootView = inflater.inflate(R.layout.fragments_settings, container, false)

    Timber.d("Creating view")
    initUI(rootView) // Init your components
    // Must run after initUI, because the listeners are already attached: each setChecked that
    // changes a toggle fires onToggleButtonChanged and saveSettings, which write back the values
    // that were just read.
    setPreferencesToUI() // Set your preferences to UI


    // Attached after setPreferencesToUI has set the progress; its fromUser check would ignore that
    // programmatic change anyway.
    setSeekbarListener() // Set seekbar listener
    setHasOptionsMenu(false) // Set no options menu in this specific one
    return rootView
}

private fun initUI(rootView: View) {

    jumpSecsArray = resources.getStringArray(R.array.pref_list_jump)
    // Needs an attached context; everything below depends on sessionUtil being set here.
    sessionUtil = SessionUtil(requireContext())

    var card = sessionUtil!!.card
    // The card is appended to the file name, so each card keeps its own settings file.
    sharedPreferences = requireActivity().getSharedPreferences("SettingsPref" + card, Context.MODE_PRIVATE)
    val rateButton = rootView.findViewById<Button>(R.id.rate)
    rateButton.setOnClickListener(onClick)

    seek_bar = rootView.findViewById<SeekBar>(R.id.settings_seek_bar)
    jump_seconds_text = rootView.findViewById<TextView>(R.id.jump_seconds_text)
    toggle_outdated_loans = rootView.findViewById<ToggleButton>(R.id.toggle_outdated_loans)
    toggle_wifi = rootView.findViewById<ToggleButton>(R.id.toggle_wifi)
    toggle_search_ebook = rootView.findViewById<ToggleButton>(R.id.toggle_search_ebook)
    toggle_showBetaFeature = rootView.findViewById<ToggleButton>(R.id.toggle_useBetaFeatures)
    toggle_showBetaFeature.setOnCheckedChangeListener(onToggleButtonChanged)
    toggle_search_audio = rootView.findViewById<ToggleButton>(R.id.toggle_search_audio)

    toggle_search_ebook.setOnCheckedChangeListener(onToggleButtonChanged)

    toggle_search_audio.setOnCheckedChangeListener(onToggleButtonChanged)

    toggle_outdated_loans.setOnCheckedChangeListener(onToggleButtonChanged)
    toggle_wifi.setOnCheckedChangeListener(onToggleButtonChanged)

    // Fields are filled here, before setPreferencesToUI copies them onto the widgets.
    show_outdated_loans = sessionUtil!!.showOutdatedLoans()
    use_wifi_only = sessionUtil!!.wifiOnly()
    search_audio = sessionUtil!!.audioOnly()
    search_ebook = sessionUtil!!.ebookOnly()
    showBetaFeatures = sessionUtil!!.showBetaFeatures()
    jump_fwd = sessionUtil!!.jumpSeconds
    textShowBetaFeatures = rootView.findViewById<TextView>(R.id.textUseBetaFeatures)

    // INVISIBLE rather than GONE, so the hidden beta toggle still keeps its space in the layout.
    if (Global.useBetaFeatures)
    {
        toggle_showBetaFeature.visibility = View.VISIBLE
        textShowBetaFeatures.visibility = View.VISIBLE
    }else
    {
        toggle_showBetaFeature.visibility = View.INVISIBLE
        textShowBetaFeatures.visibility = View.INVISIBLE
    }

    // Dialogs are built once per view creation and reused on every click.
    createRateDialog()
    setPlayStoreDialog()
    setMailDialog()

}

private fun showBetaFeaturesInfo() {
    // With no activity attached the builder is null and nothing is shown.
    val builder = activity?.let {
        AlertDialog.Builder(it)
    }
    builder?.apply {
        setMessage(R.string.beta_info)
        setTitle(R.string.information)
    }
    val alertDialog: AlertDialog? = builder?.create()
    alertDialog?.show()

}

private fun setPreferencesToUI() {
    toggle_outdated_loans.setChecked(show_outdated_loans)
    toggle_wifi.setChecked(use_wifi_only)
    toggle_search_audio.setChecked(search_audio)
    toggle_search_ebook.setChecked(search_ebook)
    jump_seconds_text.setText(jump_fwd)
    toggle_showBetaFeature.setChecked(showBetaFeatures)
    // indexOf returns -1 when jump_fwd is not an entry of the array; for example, if "30" sits at
    // index 1, the seek bar moves to position 1.
    seek_bar.progress = jumpSecsArray.indexOf(jump_fwd)
}

// endregion

// region LISTENERS
// ============================================================================================ //
// LISTENERS
// ============================================================================================ //
val onClick = View.OnClickListener { v ->
    when (v.id) {
        // Only the rate button is routed here; any other id is ignored.
        R.id.rate -> rateDialog.show()
    }
}

private fun setSeekbarListener() {

    seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Skips changes made in code, such as the progress set in setPreferencesToUI; for a
            // user drag, progress indexes jumpSecsArray, so it must stay below the array size.
            if (!fromUser) { // Initiated by program
                return
            }
            jump_seconds_text.text = jumpSecsArray[progress] // Save value to TextView
            jump_fwd = jumpSecsArray[progress]
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            // NOP
        }

        // Settings are saved once, when the drag ends, rather than on every intermediate step.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            saveSettings()
        }
    })
}

/**
 * Updates the field for whichever toggle changed and then always saves all settings.
 */
private val onToggleButtonChanged = CompoundButton.OnCheckedChangeListener { toggle, isChecked ->
    when (toggle.id) {
        R.id.toggle_outdated_loans -> {
            show_outdated_loans = isChecked // Save value

        }
        R.id.toggle_wifi -> {
            use_wifi_only = isChecked // Save value

        }
        R.id.toggle_search_audio -> {
            // Keeps at least one media type on: unchecking audio while ebook is already off checks
            // the ebook toggle, which re-enters this listener and saves search_ebook = true before
            // search_audio becomes false, leaving audio off and ebook on.
            if (!isChecked) { // pressed toggle button will be set inactive
                if(!search_ebook) {
                    toggle_search_ebook.isChecked = true
                }

            }
            search_audio = isChecked // Save value

        }
        R.id.toggle_search_ebook -> {
            // Mirror of the audio case: unchecking ebook while audio is off turns audio back on.
            if (!isChecked) { // pressed toggle button will be set inactive
                    if(!search_audio) {
                        toggle_search_audio.isChecked = true
                    }

            }
            search_ebook = isChecked // Save value

        }
        // Besides the saved preference, the beta toggle sets three Global flags together, all to
        // the same value as the toggle.
        R.id.toggle_useBetaFeatures -> {
            if (isChecked) {
                // Only a change made after loading shows the info dialog; the restore in
                // setPreferencesToUI does not.
                if (!isLoading) {
                    showBetaFeaturesInfo()
                }
                showBetaFeatures = isChecked      // Save value
                Global.showSearch = true
                Global.showHighlight = true
                Global.showLandmark = true
            } else {
                showBetaFeatures = isChecked       // Save value
                Global.showSearch = false
                Global.showHighlight = false
                Global.showLandmark = false
            }
        }
    }
    // Runs for every toggle change, including one triggered from inside this listener, so a
    // chained toggle causes two saves.
    saveSettings()
}
/**
 * The click handler reads storeDialog and mailDialog only when clicked, so it works even though
 * initUI builds them after this dialog.
 */
private fun createRateDialog() {

    rateDialog = Dialog(requireContext())
    rateDialog.setContentView(R.layout.rate_dialog)
    val rate_yes = rateDialog.findViewById<Button>(R.id.rate_btn_yes)
    val rate_no = rateDialog.findViewById<Button>(R.id.rate_btn_no)
    val rate_message = rateDialog.findViewById<TextView>(R.id.rate_message)
    rate_yes.text = getString(R.string.yes)
    rate_no.text = getString(R.string.no)
    rate_message.text = getString(R.string.like_biblio)

    // Yes leads to the store dialog and no to the mail dialog; both close this dialog first.
    val onClick = View.OnClickListener { v ->
        when (v.id) {
            R.id.rate_btn_yes -> {
                rateDialog.cancel()
                storeDialog.show()
            }
            R.id.rate_btn_no -> {
                rateDialog.cancel()
                mailDialog.show()
            }
        }
    }
    rate_yes.setOnClickListener(onClick)
    rate_no.setOnClickListener(onClick)
}

private fun setMailDialog() {
    this.mailDialog = Dialog(this.requireContext())
    this.mailDialog.setContentView(R.layout.rate_dialog)
    val btn_yes = this.mailDialog.findViewById<Button>(R.id.rate_btn_yes)
    val btn_no = this.mailDialog.findViewById<Button>(R.id.rate_btn_no)
    val message = this.mailDialog.findViewById<TextView>(R.id.rate_message)
    btn_yes.text = getText(R.string.yes)
    btn_no.text = getString(R.string.cancel)
    message.text = getString(R.string.email_to_developers)
    val onClick = View.OnClickListener { v ->
        when (v.id) {
            R.id.rate_btn_yes -> {
                this.rateDialog.cancel()
                // ACTION_SENDTO with a mailto: URI limits the handlers to email apps; subject and
                // body start empty.
                val i = Intent(Intent.ACTION_SENDTO)
                i.data = Uri.parse("mailto:")
                i.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                i.putExtra(Intent.EXTRA_SUBJECT, "")
                i.putExtra(Intent.EXTRA_TEXT, "")
                startActivity(Intent.createChooser(i, "Send Email"))
                this.mailDialog.cancel()
            }
            R.id.rate_btn_no -> {
                this.mailDialog.cancel()
            }
        }
    }
    btn_yes.setOnClickListener(onClick)
    btn_no.setOnClickListener(onClick)

}


private fun setPlayStoreDialog() {
    this.storeDialog = Dialog(this.requireContext())
    this.storeDialog.setContentView(R.layout.rate_dialog)
    val btn_yes = this.storeDialog.findViewById<Button>(R.id.rate_btn_yes)
    val btn_no = this.storeDialog.findViewById<Button>(R.id.rate_btn_no)
    val message = this.storeDialog.findViewById<TextView>(R.id.rate_message)
    btn_yes.text = getText(R.string.yes)
    btn_no.text = getString(R.string.cancel)
    message.text = getText(R.string.open_Google_Play)
    val onClick = View.OnClickListener { v ->
        when (v.id) {
            R.id.rate_btn_yes -> {
                this.storeDialog.cancel()
                val packageName = requireActivity().packageName
                // Tries the market: URI first; if no app handles it, the ActivityNotFoundException
                // branch opens the web store page built from the running package name.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.Lanbevex.LibraryApp")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }

                this.storeDialog.cancel()
            }
            R.id.rate_btn_no -> {
                this.storeDialog.cancel()
            }
        }
    }
    btn_yes.setOnClickListener(onClick)
    btn_no.setOnClickListener(onClick)

}

// endregion
}
