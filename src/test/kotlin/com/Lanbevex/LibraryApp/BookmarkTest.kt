/*
 * Drives the bookmark flow across three activities: the player starts BookmarkActivity for a
 * result, and that activity starts SaveBookmarkActivity. Robolectric does not start activities
 * itself, so each intent is taken from the shadow and built by hand. Results are handed back with
 * receiveResult or onActivityResult. The player stays open throughout, so each openList call shows
 * the server's list as it stands at that moment.
 */
package com.Lanbevex.LibraryApp

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.Lanbevex.LibraryApp.entities.BookmarkItem
import com.Lanbevex.LibraryApp.player.AudioPlayer2
import com.Lanbevex.LibraryApp.player.MyExoPlayer
import com.Lanbevex.LibraryApp.utils.SessionUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** From the player, a bookmark is saved with a name, listed, sought to and deleted. */
@RunWith(RobolectricTestRunner::class)
class BookmarkTest {
    @After
    fun stop() = MyExoPlayer.stopPlayer()

    /** Opens the bookmark list from the player's bookmark button and waits for the server's list. */
    private fun openList(player: AudioPlayer2): BookmarkActivity {
        player.findViewById<View>(R.id.imageButtonBookmark).performClick()
        // The bookmark button uses startActivityForResult, so the intent is read from the
        // for-result queue rather than the plain started queue.
        val intent = shadowOf(player).nextStartedActivityForResult.intent
        val list = Robolectric.buildActivity(BookmarkActivity::class.java, intent).setup().get()
        // A progress bar set to GONE is taken as the sign that the server's list has arrived.
        AudioSupport.runUntil { list.findViewById<View>(R.id.bookmark_progressbar).visibility == View.GONE }
        return list
    }

    @Test
    fun bookmarkIsSavedListedSoughtAndDeleted() {
        val (main, controller) = AudioSupport.openFromMyLoans("The Silent Harbour")
        val player = controller.get()
        AudioSupport.runUntil { MyExoPlayer.isPlaying && MyExoPlayer.mediaPlayer!!.currentPosition > 0 }

        // Save one named bookmark at the current position.
        val list = openList(player)
        // The player passes its position as the string extra current_pos; this value is the
        // reference for the later seek check.
        val at = list.intent.getStringExtra("current_pos")!!.toLong()
        list.findViewById<View>(R.id.btnOpen_Save_Bookmark_dlg).performClick()
        val saveIntent = shadowOf(list).nextStartedActivityForResult.intent
        val save = Robolectric.buildActivity(SaveBookmarkActivity::class.java, saveIntent).setup().get()
        save.findViewById<EditText>(R.id.tbNameOfBookmark).setText("Chapter two")
        save.save_bookmark_click(save.findViewById(R.id.tbNameOfBookmark))
        AudioSupport.runUntil { save.isFinishing }
        // Hands the save activity's result code and intent to the list by hand, as the system
        // would when that activity finishes.
        shadowOf(list).receiveResult(saveIntent, shadowOf(save).resultCode, shadowOf(save).resultIntent)
        val rows = list.findViewById<ListView>(R.id.lvBookmarks)
        assertEquals(1, rows.adapter.count)

        // Listed again from the server; choosing it seeks the player back there.
        player.findViewById<View>(R.id.player_fwd).performClick()
        val again = openList(player)
        val shown = again.findViewById<ListView>(R.id.lvBookmarks)
        assertEquals(listOf("Chapter two"), (0 until shown.adapter.count).map { (shown.adapter.getItem(it) as BookmarkItem).Name })
        shadowOf(shown).performItemClick(0)
        // The list's result goes to the player with request code 1 and RESULT_OK. The position
        // must then fall within the second after at: with at = 12000, anything from 12000 to 12999
        // passes.
        player.onActivityResult(1, Activity.RESULT_OK, shadowOf(again).resultIntent)
        assertTrue(MyExoPlayer.mediaPlayer!!.currentPosition in at until at + 1_000)

        // Deleting it empties the list, on the server and on the device.
        val rowsToDelete = openList(player).findViewById<ListView>(R.id.lvBookmarks)
        // Makes the ListView create its row views; without this, getChildAt(0) has no row to
        // click.
        shadowOf(rowsToDelete).populateItems()
        rowsToDelete.getChildAt(0).findViewById<View>(R.id.btnDeleteBookmark).performClick()
        AudioSupport.runUntil { rowsToDelete.adapter.count == 0 }
        assertEquals(0, openList(player).findViewById<ListView>(R.id.lvBookmarks).count)
        // Checks the device-side store as well, through SessionUtil's bookmarks for id 2001.
        assertEquals(0, SessionUtil(main).getOtherBookmarks("2001").length())
    }
}
