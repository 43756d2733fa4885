/*
 * Tests the library picker against the stub server. Tapping the library field starts the picker
 * for a result, and the picker's list fills with five libraries. Typed text narrows the list, and
 * the name of the picked row comes back into the main screen's field.
 */
package com.Lanbevex.LibraryApp

import android.app.Activity
import android.widget.EditText
import android.widget.ListView
import com.Lanbevex.LibraryApp.ExploreSupport.waitUntil
import com.Lanbevex.LibraryApp.entities.Global
import com.Lanbevex.LibraryApp.entities.LibraryItem
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SearchLibraryTest {

    @Test
    fun pickALibraryFromTheServersListFilteredByTyping() {
        StubServer.start()
        // Clears any library list left by an earlier test, so the picker starts from an empty
        // list.
        Global.libaryList = ArrayList()
        val main = Robolectric.buildActivity(AppMainActivity::class.java).setup().get()
        main.findViewById<EditText>(R.id.etLibrary).performClick()
        // Robolectric records the started activity but does not launch it, so the picker is built
        // by hand from that request.
        val request = shadowOf(main).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(SearchLibraryActivity::class.java, request.intent).setup().get()
        val list = picker.findViewById<ListView>(R.id.lvLibraries)
        // The list fills asynchronously, and waiting for all five rows keeps the filtering below
        // from running on a partial list.
        waitUntil { list.adapter?.count == 5 }

        // The spaces and capitals are kept on purpose. The assertion below expects two names, so
        // the filter must trim the text and ignore case when matching "side".
        picker.findViewById<EditText>(R.id.searchLibrary).setText(" SIDE ")
        val names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as LibraryItem).Name }
        assertEquals(listOf("Riverside City Library", "Lakeside Town Library"), names)
        // Position 1 of the filtered list is Lakeside, and the final assertion shows that the pick
        // follows the filtered rows.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)

        val picked = shadowOf(picker)
        assertEquals(Activity.RESULT_OK, picked.resultCode)
        // The picker's result is passed back to the main screen by hand, as Robolectric would not
        // deliver it.
        shadowOf(main).receiveResult(request.intent, picked.resultCode, picked.resultIntent)
        assertEquals("Lakeside Town Library", main.findViewById<EditText>(R.id.etLibrary).text.toString())
    }
}
