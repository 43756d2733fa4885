/*
 * Shows and controls playback of one audiobook, a ProductItem passed in the launching intent,
 * through shared player state kept in MyExoPlayer and a service intent kept in
 * OfflineVars.playerService. In onCreate, initVars checks for an HLS stream and fills in the
 * cover, title and author. If the same item is already playing the screen reattaches to it;
 * otherwise any running player service is stopped and, after a short delay, a start position is
 * looked up from the local session or the bookmark web service before a new MainPlayer starts
 * there. Player status comes back either as broadcasts or as direct updateUI calls, and both are
 * handled the same way; the controls stay locked under a progress bar until "STARTED" arrives.
 * Play and pause go out by restarting the player service with an action, and the seek bar counts
 * whole seconds while the player works in milliseconds.
 */
package com.Lanbevex.LibraryApp.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.Lanbevex.LibraryApp.BookmarkActivity
import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.Helpers.PlayerHelper
import com.Lanbevex.LibraryApp.ItemDetailActivity
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.entities.Bookmark
import com.Lanbevex.LibraryApp.entities.BookmarkItem
import com.Lanbevex.LibraryApp.entities.BookmarkType
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.entities.User
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import com.Lanbevex.LibraryApp.services.IMessage
import com.Lanbevex.LibraryApp.services.MainPlayer
import com.Lanbevex.LibraryApp.services.MessageHandler
import com.Lanbevex.LibraryApp.utils.AppStatus
import com.Lanbevex.LibraryApp.utils.AudioFormat
import com.Lanbevex.LibraryApp.utils.ConnectionUtil
import com.Lanbevex.LibraryApp.utils.SessionUtil
import com.google.android.exoplayer2.PlaybackParameters
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import java.io.File
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class AudioPlayer2 : AppCompatActivity() {
    private lateinit var productItem: ProductItem
    private lateinit var connectionUtil: ConnectionUtil
    private lateinit var sessionUtil: SessionUtil
    /**
     * Tracks what the play/pause button currently shows, as set by setPlaying; updateProgress
     * brings it back in line with the player's playWhenReady when the two differ.
     */
    private var isPlaying = false
    /**
     * Set only when onCreate reattaches to an item that is already playing; setProgress then
     * unlocks the controls and hides the progress bar itself, the work a STARTED status does
     * otherwise.
     */
    private var isRestore = false
    /**
     * True while the user drags the seek bar, so UPDATE_UI statuses are dropped and the player's
     * position does not move the thumb away from the finger.
     */
    private var isSeeking = false
    /**
     * Both values are in milliseconds; playerProgress is the last position written to the label
     * and seek bar.
     */
    private var playerDuration = 0L
    private var playerProgress = 0L
    /**
     * Seek bar value in seconds picked during a drag; onStopTrackingTouch seeks to it times 1000
     * and then resets it to 0.
     */
    private var newProgress = 0
    /**
     * Local copies read from the player's playbackParameters in setProgress; the speed buttons
     * change speed in steps of 0.1 and write both values back together.
     */
    private var speed = 1.0f
    private var pitch = 1.0f
    private var bookmarkClicked = false
    private val playerHelper = PlayerHelper()
    private lateinit var playerFilter: IntentFilter
    private var playerReceiver: BroadcastReceiver? = null
    private var mFilter: IntentFilter? = null
    private lateinit var toast: Toast
    private val invalidAudio = "Invalid Audio"

    /**
     * Takes milliseconds, while the seek bar holds whole seconds: 65,400 ms puts the bar at 65 and
     * sends the full value to convertToTime for the label.
     */
    private fun setPlayerProgress(value: Long) {
        findViewById<SeekBar>(R.id.player_seekBar).progress = (value / 1000).toInt()
        findViewById<TextView>(R.id.tbCurrentPosition).text = playerHelper.convertToTime(value, true)
        playerProgress = value
    }

    /**
     * While playing, the button shows the pause icon and reads as "pause" for accessibility,
     * because that is the action a tap will take.
     */
    private fun setPlaying(value: Boolean) {
        if (value) {
            findViewById<ImageView>(R.id.player_btnPlayPause).setImageResource(R.drawable.baseline_pause_w_24px)
            findViewById<ImageView>(R.id.player_btnPlayPause).contentDescription = getString(R.string.pause)
        } else {
            findViewById<ImageView>(R.id.player_btnPlayPause).setImageResource(R.drawable.baseline_play_circle_outline_24px)
            findViewById<ImageView>(R.id.player_btnPlayPause).contentDescription = getString(R.string.play)
        }
        isPlaying = value
    }

    /**
     * Position in milliseconds, or 0 whenever the shared player is marked stopped; it is passed on
     * to the bookmark screen.
     */
    private fun getCurrentPlayPositionValue(): Int {
        var pos = 0
        if (!MyExoPlayer.stopped) {
            pos = MyExoPlayer.mediaPlayer!!.currentPosition.toInt()
        }
        return pos
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is cleared again in onDestroy.
        AppStatus.isPlayerStarted = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // If the "loan_item" extra is missing, the cast fails and the activity does not start.
        productItem = intent.getSerializableExtra("loan_item") as ProductItem
        // The screen stays behind the progress bar with its controls locked until the player
        // reports STARTED or a restore unlocks it.
        showHideProgressBar(true)
        // Created before initVars, because an invalid item makes initVars call showToast, which
        // cancels this toast first.
        toast = Toast(applicationContext)
        // initVars returns false only when there is no HLS stream, and it has already finished the
        // activity by then.
        if (initVars()) {
            runOnUiThread {
                lockUnLockUI(
                    false,
                    findViewById(R.id.player_main_layout)
                )
            }
            setSeekBarListener()
            // The same item is already playing, so the screen reattaches to the running player and
            // does not restart it from a bookmark.
            if (MyExoPlayer.isPlaying && MyExoPlayer.productItemId == productItem.id) {
                isRestore = true
                restorePlayer()
                return
            }
            // 100 ms by default; when a previous player is still active its service is stopped
            // first, and the wait grows to one second before the bookmark lookup starts a new
            // player.
            var delay = 100L
            if (!MyExoPlayer.stopped) {
                delay = 1000
                stopPlayerService()
            }
            val timer = Timer()
            // getBookmarks runs on the timer's thread: its UI work is posted with runOnUiThread,
            // and the session lookup or web request is started from this background thread.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    getBookmarks()
                    // The one-shot timer's thread ends here rather than idling on.
                    timer.cancel()
                }
            }, delay)
        }
    }

    private fun restorePlayer() {
        // Reads duration and speed from the running player; later positions arrive as UPDATE_UI
        // statuses.
        setProgress()
        findViewById<TextView>(R.id.player_status).text = playerStatus(productItem)
    }

    private fun startWithBookmark(bookmarkPosition: Long, showProgressBar: Boolean) {
        // Everything runs on the UI thread because the callers include the timer thread and the
        // web-service callbacks.
        runOnUiThread {
            if (showProgressBar) {
                showHideProgressBar(true)
                lockUnLockUI(
                    false,
                    findViewById(R.id.player_main_layout)
                )
            }
            // Clears the service intent's extras first so only product_item and this
            // seekToPosition (milliseconds) go with the next start.
            removeExtras()
            OfflineVars.playerService.putExtra("seekToPosition", bookmarkPosition)
            Timber.d("BookmarkPosition => $bookmarkPosition")
            // Offline playback with no network loads the cover from the app's data directory,
            // under the file name taken from the cover URL.
            if (MyExoPlayer.isPlayingOffline && !connectionUtil.isNetworkConnected()) {
                val path = applicationInfo.dataDir + "/myloansimg"
                val fileName =
                    productItem.coverImageSmallUrl!!.substring(productItem.coverImageSmallUrl!!.lastIndexOf("/") + 1)
                val cover = File(path, fileName)
                Picasso.with(this).load(cover).placeholder(R.drawable.noimage)
                    .into(findViewById<ImageView>(R.id.player_book_cover))
            }
            findViewById<TextView>(R.id.player_status).text = playerStatus(productItem)
            // If the player screen is no longer in the foreground, no new player is started.
            if (AppStatus.isPlayerForeGround) {
                if (OfflineVars.mainContext == null)
                    OfflineVars.mainContext = applicationContext
                if (OfflineVars.mainContext != null) {
                    MyExoPlayer.playerMain = MainPlayer(productItem)
                    // The player gets this activity as its context; onResume gives it the activity
                    // again while playback goes on.
                    MyExoPlayer.playerMain!!.applicationContext = this
                    MyExoPlayer.playerMain!!.startNewPlayer(
                        bookmarkPosition,
                        MyExoPlayer.isPlayingOffline
                    )
                }
            }
        }
    }

    private fun removeExtras() {
        // Every extra is removed and product_item is then put back, so every command sent to the
        // service carries the current item and nothing left from an earlier command.
        if (OfflineVars.playerService.extras != null) {
            val itr: Iterator<String> = OfflineVars.playerService.extras!!.keySet().iterator()
            while (itr.hasNext()) {
                val key: String = itr.next()
                OfflineVars.playerService.removeExtra(key)
            }
        }
        OfflineVars.playerService.putExtra("product_item", productItem)
    }

    // INITIALISE VARIABLES
    private fun initVars(): Boolean {
        // A null or empty HLS stream counts as invalid audio: a toast is shown, the activity
        // finishes and onCreate skips everything else.
        if (productItem.hlsStream.isNullOrEmpty()) {
            exitBeforePlaying()
            return false
        }

        AppStatus.isPlayerForeGround = true
        sessionUtil = SessionUtil(applicationContext)
        connectionUtil = ConnectionUtil(applicationContext)
        // The receiver registered in onResume only gets broadcasts with this action.
        playerFilter = IntentFilter("com.axiell.biblio.services.action.updatePlayerUI")
        mFilter = IntentFilter("com.axiell.biblio.services.filter.updatetimer")
        // Placeholder text until restorePlayer or startWithBookmark sets the real status.
        findViewById<TextView>(R.id.player_status).text = getString(R.string.please_wait)

        // Called from onCreate on the UI thread, so runOnUiThread runs this block right away,
        // before the title and author are set.
        runOnUiThread {
            try {
                // The file name is the text after the last slash, so "img/123.jpg" gives
                // "123.jpg"; a null cover URL throws here and the catch below shows the noimage
                // drawable.
                val filename = productItem.coverImageSmallUrl!!.substring(productItem.coverImageSmallUrl!!.lastIndexOf("/") + 1)
                val path = OfflineVars.offlineFilesRootPath + "/myloansimg"
                val file = File(path, filename)

                // Cover source in order of preference: a cached local file, then a Picasso
                // download when online, then the bundled noimage drawable.
                if (file.exists()) {
                    findViewById<ImageView>(R.id.player_book_cover).setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
                } else {
                    if (connectionUtil.isNetworkConnected()) {
                        val picasso = Picasso.with(this)
                        picasso.load(productItem.coverImageSmallUrl).placeholder(R.drawable.noimage)
                            .into(findViewById<ImageView>(R.id.player_book_cover))
                    } else {
                        findViewById<ImageView>(R.id.player_book_cover).setImageDrawable(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.noimage
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                if (AppStatus.isPlayerForeGround) {
                    findViewById<ImageView>(R.id.player_book_cover).setImageDrawable(
                        ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.noimage
                        )
                    )
                }
            }
        }

        findViewById<TextView>(R.id.player_book_title).text = productItem.title
        findViewById<TextView>(R.id.player_book_author).text = productItem.author
        findViewById<TextView>(R.id.player_book_author).paintFlags =
            findViewById<TextView>(R.id.player_book_author).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // A tap starts an author search in the main activity and closes the player; if mainContext
        // is not an AppMainActivity, the cast fails, the error is logged and the player stays
        // open.
        findViewById<TextView>(R.id.player_book_author).setOnClickListener {
            productItem.author?.let {
                try {
                    (OfflineVars.mainContext as AppMainActivity).searchByAuthor(it)
                    finish()
                    overridePendingTransition(R.anim.right_in, R.anim.left_out)
                } catch (ex: Exception) {
                    Timber.e(ex)
                }
            }
        }
        // The search icon is sized to 18 dp, so a density of 2.0 gives a 36 by 36 pixel square
        // drawn after the author text.
        val scale: Float = resources.displayMetrics.density
        val searchIcon =
            ContextCompat.getDrawable(applicationContext, android.R.drawable.ic_menu_search)!!
        val dpWidthInPx: Int = (18 * scale).roundToInt()
        searchIcon.setBounds(0, 0, dpWidthInPx, dpWidthInPx)
        findViewById<TextView>(R.id.player_book_author).setCompoundDrawables(null, null, searchIcon, null)
        return true
    }

    private fun registerPlayerService() {
        // Broadcasts are ignored while there is no media player or the intent carries no extras;
        // the statuses are handled the same way as in updateUI.
        playerReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // EXECUTED WHEN BROADCAST IS RECEIVED BY THIS ACTIVITY
                if (MyExoPlayer.mediaPlayer != null) {
                    if (intent.extras != null && !intent.extras!!.isEmpty) {
                        if (intent.hasExtra("PLAYER_STATUS")) {
                            when (intent.extras!!["PLAYER_STATUS"]!!.toString()) {
                                "STARTED" -> {
                                    setPlaying(MyExoPlayer.isPlaying)
                                    showHideProgressBar(false)
                                    lockUnLockUI(
                                        true,
                                        findViewById(R.id.player_main_layout)
                                    )
                                    setProgress()
                                }

                                "STOPPED" -> {
                                    playerStopped()
                                }

                                "UPDATE_UI" -> {
                                    // Returns from onReceive, so position updates are skipped
                                    // while the user is dragging.
                                    if (isSeeking) return
                                    updateProgress()
                                }

                                "PLAYER_PAUSED", "PLAYER_PLAYED" -> {
                                    setPlaying(MyExoPlayer.mediaPlayer!!.playWhenReady)
                                }
                            }
                        }
                    }
                }
            }
        }
        registerReceiver(playerReceiver, playerFilter)
    }

    fun updateUI(key: String, value: String) {
        // Handles the same PLAYER_STATUS values as the broadcast receiver, for callers that invoke
        // it directly, and also takes a BUFFERING key.
        if (key == "PLAYER_STATUS") {

            when (value) {
                "STARTED" -> {
                    setPlaying(MyExoPlayer.isPlaying)
                    showHideProgressBar(false)
                    lockUnLockUI(
                        true,
                        findViewById(R.id.player_main_layout)
                    )
                    setProgress()
                }

                "STOPPED" -> {
                    playerStopped()
                }

                "UPDATE_UI" -> {
                    if (isSeeking) return
                    updateProgress()
                }

                "PLAYER_PAUSED", "PLAYER_PLAYED" -> {
                    setPlaying(MyExoPlayer.mediaPlayer!!.playWhenReady)
                }
            }
        } else if (key == "BUFFERING") {
            try {
                // parseBoolean is true only for "true" in any letter case, so any other BUFFERING
                // value hides the progress bar.
                if (java.lang.Boolean.parseBoolean(value)) {
                    showHideProgressBar(true)
                } else {
                    showHideProgressBar(false)
                }
            } catch (ignored: Exception) {
            }
        }

    }

    /**
     * Puts the screen in the stopped state: the countdown text is hidden, the timer button comes
     * back, the controls are disabled, the button shows play and the position goes back to 0.
     */
    private fun playerStopped() {
        findViewById<TextView>(R.id.timerTextView).visibility = View.GONE
        findViewById<ImageButton>(R.id.imageButtonTimer).visibility = View.VISIBLE
        lockStoppedUI()
        setPlaying(false)
        setPlayerProgress(0L)
    }

    private fun updateProgress() {
        // Any exception, such as from a missing player, is logged and the display keeps its last
        // position.
        try {
            val pos: Long = if (MyExoPlayer.isPlayingOffline) {
                MyExoPlayer.mediaPlayer!!.currentPosition
            } else {
                MyExoPlayer.mediaPlayer!!.currentPosition
            }
            setPlayerProgress(pos)
            // Fixes the button when playback was paused or resumed from outside this screen.
            if (isPlaying != MyExoPlayer.mediaPlayer!!.playWhenReady) {
                setPlaying(MyExoPlayer.mediaPlayer!!.playWhenReady)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun setProgress() {
        // Duration 3,725,000 ms makes the seek bar max 3725 seconds, and MainPlayer gets the same
        // value in seconds as its maxProgress.
        playerDuration = MyExoPlayer.mediaPlayer!!.duration
        findViewById<SeekBar>(R.id.player_seekBar).max = (playerDuration / 1000).toInt()
        findViewById<TextView>(R.id.tbTotalLength).text = playerHelper.convertToTime(playerDuration, true)
        MyExoPlayer.playerMain!!.maxProgress = findViewById<SeekBar>(R.id.player_seekBar).max
        pitch = MyExoPlayer.mediaPlayer!!.playbackParameters.pitch
        speed = MyExoPlayer.mediaPlayer!!.playbackParameters.speed

        Timber.d("Speed : $speed, Pitch : $pitch")

        if (isRestore) {
            lockUnLockUI(
                true,
                findViewById(R.id.player_main_layout)
            )
            showHideProgressBar(false)
        }
    }

    fun onAudioControlsClick(v: View?) {
        // Sends each control tap by view id; a null view does nothing.
        if (v != null) {
            when (v.id) {
                R.id.imageButtonBookmark -> {
                    bookmarkClicked = true
                    val bookmarkIntent = Intent(this, BookmarkActivity::class.java)
                    // Sent as a string of milliseconds; request code 1 is matched again in
                    // onActivityResult.
                    bookmarkIntent.putExtra("current_pos", getCurrentPlayPositionValue().toString())
                    bookmarkIntent.putExtra("product_item", productItem)
                    startActivityForResult(bookmarkIntent, 1)
                }

                R.id.player_backward -> {
                    // The backward and forward buttons send the same action string and differ only
                    // in the direction flag; nothing happens when no MainPlayer exists.
                    val seekAction = if (MyExoPlayer.isPlayingOffline) "offlineSeek" else "forward"
                    if (MyExoPlayer.playerMain == null) return
                    MyExoPlayer.playerMain!!.seekPlayer(seekAction, false, 0)
                }

                R.id.player_fwd -> {
                    val seekAction = if (MyExoPlayer.isPlayingOffline) "offlineSeek" else "forward"
                    if (MyExoPlayer.playerMain == null) return
                    MyExoPlayer.playerMain!!.seekPlayer(seekAction, true, 0)
                }

                R.id.player_btnPlayPause -> {
                    // playPause does nothing while the player is stopped, so a stopped stream with
                    // no network stays stopped; in every other stopped case the player restarts
                    // from the saved bookmark through getBookmarks.
                    if (isPlaying) {
                        playPause(false)
                    } else {
                        if (MyExoPlayer.stopped) {
                            if (!MyExoPlayer.isPlayingOffline && !connectionUtil.isNetworkConnected()) {
                                playPause(true)
                            } else {
                                getBookmarks()
                            }
                        } else {
                            playPause(true)
                        }
                    }
                }

                R.id.imageButtonTimer -> selectSleepTimerDuration(v)
                R.id.timerTextView -> cancelTimer()
                R.id.imageButtonSubtract -> playerSubtractSpeed()
                R.id.imageButtonPlus -> playerAddSpeed()
                R.id.imageButton -> {
                    val intent = Intent(this, ItemDetailActivity::class.java)
                    intent.putExtra("product_item", productItem)
                    startActivity(intent)
                    overridePendingTransition(R.anim.right_in, R.anim.left_out)
                }

            }
        }
    }

    // Open Timer Selection ListBox
    private fun selectSleepTimerDuration(v: View) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.sleep_timer))
        // The chosen label itself, such as "15 min", is passed to MainPlayer.timer, not a number
        // of minutes.
        val items = arrayOf("5 min", "15 min", "30 min", "60 min")
        builder.setItems(
            items
        ) { dialog, which ->
            if (MyExoPlayer.playerMain != null) {
                MyExoPlayer.playerMain!!.timer("StartTimer", items[which])
            }
            // v is the timer button; it is swapped for the countdown text at once, before the
            // first timerUpdate.
            v.visibility = View.GONE
            findViewById<TextView>(R.id.timerTextView).visibility = View.VISIBLE
        }
        builder.setNegativeButton(
            getString(R.string.cancel)
        ) { _: DialogInterface?, _: Int -> }
        val dialog = builder.create()
        dialog.show()
    }

    // CANCEL THE TIMER CALLED WHEN TIMER TEXT IS CLICKED
    private fun cancelTimer() {
        // Asks for confirmation first; only the positive button stops the timer and shows a toast.
        val dialogClickListener = DialogInterface.OnClickListener { dialog, choice ->
            when (choice) {
                DialogInterface.BUTTON_POSITIVE -> {
                    MyExoPlayer.playerMain?.timer("StopTimer", "")
                    showToast("Timer Cancelled")
                }

                DialogInterface.BUTTON_NEGATIVE -> dialog.cancel()
            }
        }

        AlertDialog.Builder(this).setMessage(getString(R.string.cacel_sleep_timer))
            .setPositiveButton(getString(R.string.yes), dialogClickListener)
            .setNegativeButton(getString(R.string.no), dialogClickListener).show()
    }

    // DECREASE PLAYER SPEED
    private fun playerSubtractSpeed() {
        // Nothing happens without a live player. Speed drops only while above 0.5, so 1.0 becomes
        // 0.9, and DecimalFormat "#.#" shows "0.9x", while 1.0 shows "1x".
        if (MyExoPlayer.mediaPlayer == null || MyExoPlayer.stopped) return
        if (speed > 0.5f) {
            speed -= 0.1f
        }
        findViewById<TextView>(R.id.imageButtonSpeed).text = DecimalFormat("#.#").format(speed) + "x"
        MyExoPlayer.mediaPlayer!!.playbackParameters =
            PlaybackParameters(speed, pitch)
        // Kept in the shared MyExoPlayer fields as well as in this activity.
        MyExoPlayer.speed = speed
        MyExoPlayer.pitch = pitch
    }

    // INCREASE PLAYER SPEED
    private fun playerAddSpeed() {
        if (MyExoPlayer.mediaPlayer == null || MyExoPlayer.stopped) return
        // Speed rises only while below 2.0, so 1.9 becomes 2.0 and further taps leave it there.
        if (speed < 2.0f) {
            speed += 0.1f
        }
        findViewById<TextView>(R.id.imageButtonSpeed).text = DecimalFormat("#.#").format(speed) + "x"
        MyExoPlayer.mediaPlayer!!.playbackParameters = PlaybackParameters(speed, pitch)
        MyExoPlayer.speed = speed
        MyExoPlayer.pitch = pitch
    }

    // ON BACK PRESS
    public override fun onBackPressed() {
        // Only finishes with the reverse slide animation; playback is not stopped here.
        finish()
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }

    // EXIT PLAYER IF INVALID AUDIO
    private fun exitBeforePlaying() {
        // Shows the "Invalid Audio" toast and closes the screen.
        showToast(invalidAudio)
        finish()
    }

    // LOCK UI WHEN PLAYER IS STOPPED
    private fun lockStoppedUI() {
        // The play/pause button stays enabled so the user can start playback again.
        findViewById<ImageButton>(R.id.imageButtonSubtract).isEnabled = false
        findViewById<ImageButton>(R.id.imageButtonPlus).isEnabled = false
        findViewById<ImageButton>(R.id.imageButtonTimer).isEnabled = false
        findViewById<ImageButton>(R.id.player_backward).isEnabled = false
        findViewById<ImageButton>(R.id.player_fwd).isEnabled = false
        findViewById<SeekBar>(R.id.player_seekBar).isEnabled = false
    }

    // MANAGE OPERATION OF UI
    fun lockUnLockUI(enabled: Boolean, view: View) {
        // Walks the view tree recursively: the playerGroup view keeps its own enabled state, but
        // its children are still switched.
        if (view.id != R.id.playerGroup) {
            view.isEnabled = enabled
        }
        if (view is ViewGroup) {
            var x = 0
            val max = view.childCount
            while (x <= max - 1) {
                lockUnLockUI(enabled, view.getChildAt(x))
                x += 1
            }
        }
    }

    private fun setSeekBarListener() {
        // Drag sequence: starting a touch pauses and tells MainPlayer a seek is running, moving
        // only updates the label, and releasing seeks to the chosen second and resumes.
        findViewById<SeekBar>(R.id.player_seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // setPlayerProgress also moves the bar, which calls this with fromUser false;
                // returning here keeps those updates from being treated as user seeks.
                if (!fromUser) return
                if (!MyExoPlayer.stopped) {
                    newProgress = progress
                    // Dragging to 90 shows the label for 90,000 ms; the player itself is sent
                    // there only when the touch ends.
                    setPlayerProgress((progress * 1000).toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isSeeking = true
                MyExoPlayer.playerMain?.seekPlayer("isSeeking", true, 0, true)
                if (!MyExoPlayer.stopped) {
                    playPause(false)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isSeeking = false
                // The end of the seek is reported to MainPlayer only when streaming.
                if (!MyExoPlayer.isPlayingOffline)
                    MyExoPlayer.playerMain?.seekPlayer("isSeeking", false, 0, true)
                if (!MyExoPlayer.stopped) {
                    MyExoPlayer.mediaPlayer!!.seekTo((newProgress * 1000).toLong())
                    newProgress = 0
                    playPause(true)
                }
            }
        })
    }

    // STATUS TEXT FOR THE CURRENT PLAYBACK SOURCE
    private fun playerStatus(productItem: ProductItem): String {
        // Offline playback is always labelled with the Dash format; a stream prefers Dash over
        // HLS, and a "?" suffix is used when neither is set.
        if (MyExoPlayer.isPlayingOffline) {
            return String.format(
                getString(R.string.playing_offline),
                playingFormat(AudioFormat.Dash)
            )
        } else {
            return if (productItem.dashStream != null) {
                String.format(getString(R.string.streaming), playingFormat(AudioFormat.Dash))
            } else if (productItem.hlsStream != null) {
                String.format(getString(R.string.streaming), playingFormat(AudioFormat.HLS))
            } else {
                String.format(getString(R.string.streaming), " ?")
            }
        }
    }

    private fun playingFormat(format: AudioFormat): String {
        return ""
    }

    // ACTIVITY RESULT FROM BOOKMARKS LIST
    public override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // The bookmark screen returns a position in milliseconds as the text of the result's data;
        // a non-numeric value would throw from toLong.
        super.onActivityResult(requestCode, resultCode, data)
        // The elvis return leaves right away when there is no result intent or no data in it.
        if (requestCode == 1 && (data?.data ?: return) != null) {
            if (resultCode == RESULT_OK) {
                if (data.data.toString() != "") {
                    // A stopped player is started at the bookmark behind the progress bar; a
                    // running one seeks to it and resumes if needed.
                    if (MyExoPlayer.stopped) {
                        startWithBookmark(data.data.toString().toLong(), true)
                    } else {
                        if (MyExoPlayer.isPlayingOffline) {
                            MyExoPlayer.mediaPlayer!!.seekTo(data.data.toString().toLong())
                            if (!MyExoPlayer.isPlaying) {
                                playPause(true)
                            }
                        } else {
                            MyExoPlayer.mediaPlayer!!.seekTo(data.data.toString().toLong())
                            if (!MyExoPlayer.isPlaying) {
                                playPause(true)
                            }
                        }
                    }
                }
            }
        }
    }

    // TOGGLE PLAYBACK THROUGH THE PLAYER SERVICE
    private fun playPause(play: Boolean) {
        // Does nothing while stopped; otherwise the button changes before the service carries out
        // the command.
        if (!MyExoPlayer.stopped) {
            setPlaying(play)
            showNotificationServicePlayPause(play)
        }
    }

    private fun showNotificationServicePlayPause(play: Boolean) {
        // The command goes out as the service intent's action; the shared productItem is only
        // filled in when it is empty.
        removeExtras()
        if (play) {
            OfflineVars.playerService.action = "com.axiell.biblio.action.play"
        } else {
            OfflineVars.playerService.action = "com.axiell.biblio.action.pause"
        }
        if (MyExoPlayer.productItem == null) MyExoPlayer.productItem =
            productItem.copy()
        // On Android O and later the service is started as a foreground service, and an
        // IllegalArgumentException from that call is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startForegroundService(OfflineVars.playerService)
            } catch (ex: IllegalArgumentException) {
                Timber.e(ex)
            }
        } else {
            startService(OfflineVars.playerService)
        }
    }

    // START FROM THE SAVED BOOKMARK
    private fun getBookmarks() {
        // The progress bar is shown only if it is hidden; the controls are locked either way until
        // the player starts.
        runOnUiThread {
            val progressVisibility = findViewById<ProgressBar>(R.id.player_progress_bar).visibility
            if (progressVisibility == View.GONE || progressVisibility == View.INVISIBLE) {
                showHideProgressBar(true)
            }
            lockUnLockUI(
                false,
                findViewById(R.id.player_main_layout)
            )
        }
        // A stored value of "0" means the start position must come from the web service; any other
        // number is used as is, and a non-numeric value starts at 0.
        val bookmarkAuto = sessionUtil.getBookmark(productItem.id!!.toString())
        if (bookmarkAuto == "0") {
            getAllBookmarks()
        } else {
            if (bookmarkAuto.toLongOrNull() != null) {
                startWithBookmark(bookmarkAuto.toLong(), false)
            } else {
                startWithBookmark(0, false)
            }
        }
    }

    // GET ALL BOOKMARKS FROM WEB SERVICE
    private fun getAllBookmarks() {
        // Starts at 0 unless the web service returns an automatic bookmark, and on an error it
        // also starts at 0.
        val productID = productItem.id.toString()
        var bookmarkPos = 0L
        val messageHandlerInterface = object : IMessage {
            override fun onResponse(response: String?) {
                Timber.d(response)
            }

            override fun onError(msg: String?) {
                startWithBookmark(bookmarkPos, false)
            }

            override fun onResponse(response: JSONObject?) {
            }

            override fun onResponse(response: JSONArray?) {
                // A null or empty array leaves the local bookmarks alone and starts at 0.
                if (response != null && response.length() > 0) {
                    var item: BookmarkItem
                    // Remove Other Bookmarks First
                    sessionUtil.cleanOtherBookmarks(productID)
                    // Remove all bookmarks for current productItem
                    sessionUtil.deleteBookmark(productID)
                    for (i in 0 until response.length()) {
                        item = Gson().fromJson(
                            response.getJSONObject(i).toString(),
                            BookmarkItem::class.java
                        )
                        // If several automatic bookmarks come back, the last one read sets the
                        // start position.
                        if (item.BookmarkType == BookmarkType.Automatic.value.toString()) {
                            sessionUtil.saveBookmark(
                                Bookmark(
                                    User.identity, productID, BookmarkType.Automatic.value, BookmarkType.Automatic.name, item.Start.toString(), false
                                )
                            )
                            bookmarkPos = item.Start
                        } else {
                            sessionUtil.saveOtherBookmarks(
                                item,
                                productID
                            )
                        }
                    }
                }
                startWithBookmark(bookmarkPos, false)
            }
        }
        MessageHandler(messageHandlerInterface, this).getBookmarks(User.identity, productID)
    }

    // UPDATE SLEEP TIMER DISPLAY
    fun timerUpdate(millis: Long) {
        // Given 3,725,000 ms (62 min 5 s), the minutes within the hour are 62 - 60 = 2, which
        // shows as "02:05". The value -1 brings back the timer button, -2 shows the countdown
        // text, and other negative values are ignored.
        if (millis >= 0) {
            val seconds = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(
                    TimeUnit.MILLISECONDS.toHours(millis)
                ),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(millis)
                )
            )

            // Posted to the UI thread because the caller may not be on it.
            runOnUiThread {
                if (findViewById<TextView>(R.id.timerTextView).visibility == View.GONE) {
                    findViewById<TextView>(R.id.timerTextView).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.imageButtonTimer).visibility = View.GONE
                }
                findViewById<TextView>(R.id.timerTextView).text = seconds
            }
        } else if (millis == -1L) {
            runOnUiThread {
                findViewById<TextView>(R.id.timerTextView).visibility = View.GONE
                findViewById<ImageButton>(R.id.imageButtonTimer).visibility = View.VISIBLE
            }
        } else if (millis == -2L) {
            runOnUiThread {
                findViewById<TextView>(R.id.timerTextView).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.imageButtonTimer).visibility = View.GONE
            }
        }
    }

    // UNREGISTER PLAYER FILTERS
    private fun unregisterPlayerService() {
        // The null check and reset mean a second call does not unregister the same receiver twice,
        // which would throw.
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver)
            playerReceiver = null
        }
    }

    // ON RESUME ACTIVITY
    override fun onResume() {
        // Registers the receiver only when none is held; it is unregistered only in onDestroy, so
        // it stays registered while the activity is in the background.
        if (bookmarkClicked) {
            bookmarkClicked = false
        }
        AppStatus.isPlayerForeGround = true
        if (MyExoPlayer.isPlaying && MyExoPlayer.playerMain != null) MyExoPlayer.playerMain?.applicationContext = this
        if (playerReceiver == null) registerPlayerService()
        super.onResume()
    }

    /**
     * Clears the started flag and drops the receiver; the player service is not stopped here.
     */
    override fun onDestroy() {
        AppStatus.isPlayerStarted = false
        unregisterPlayerService()
        super.onDestroy()
    }

    // STOP PLAYER SERVICE
    private fun stopPlayerService() {
        // Stops the service behind the shared player intent; onCreate calls it only when a
        // previous player is still active.
        stopService(OfflineVars.playerService)
    }

    // SHOW TOAST
    fun showToast(message: String) {
        // Cancels the previous toast so a new message replaces it rather than waiting in line
        // after it.
        toast.cancel()
        toast = Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT)
        toast.show()
    }

    // SHOW PROGRESS BAR OVER THE ACTIVITY
    fun showHideProgressBar(show: Boolean) {
        // Hidden uses GONE, which getBookmarks also checks for before showing the bar again.
        findViewById<ProgressBar>(R.id.player_progress_bar).visibility =
            if (show) View.VISIBLE else View.GONE
    }
}
