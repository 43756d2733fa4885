/*
 * Tests the my-loans screen shown after signing in with card 1111: listing and sort order, the
 * stored copy shown offline, refresh, returning a loan, how fetching ends when a loan cannot be
 * shown, and the expiry texts. loansOf finds the MyLoansFragment among the nav host's child
 * fragments, and rows binds every position of the adapter into a new view holder, so the tests
 * read what each row would show without scrolling the recycler.
 */
package com.Lanbevex.LibraryApp

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.Lanbevex.LibraryApp.ExploreSupport.signIn
import com.Lanbevex.LibraryApp.ExploreSupport.waitUntil
import com.Lanbevex.LibraryApp.entities.Global
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.fragments.DaysLeftDescendingComparator
import com.Lanbevex.LibraryApp.fragments.GetLoansHandler
import com.Lanbevex.LibraryApp.fragments.MyLoansFragment
import com.Lanbevex.LibraryApp.fragments.ThenByTitleComparator
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import com.Lanbevex.LibraryApp.utils.AppStatus
import com.Lanbevex.LibraryApp.utils.SessionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.json.JSONObject
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MyLoansTest {

    private fun loansOf(activity: FragmentActivity): MyLoansFragment {
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        // first throws if the nav host shows no MyLoansFragment.
        return host.childFragmentManager.fragments.first { it is MyLoansFragment } as MyLoansFragment
    }

    private fun shown(f: MyLoansFragment) = f.requireView().findViewById<RecyclerView>(R.id.my_loans_recycler).adapter!!

    /**
     * Returns null while the view or adapter is missing, so waitUntil can poll it before the list
     * exists.
     */
    private fun count(f: MyLoansFragment) = f.view?.findViewById<RecyclerView>(R.id.my_loans_recycler)?.adapter?.itemCount

    /** Binds every row of the shown list as the recycler does: title, time left, return button. */
    private fun rows(f: MyLoansFragment, adapter: RecyclerView.Adapter<*> = shown(f)): List<RecyclerView.ViewHolder> {
        val parent = f.requireView().findViewById<RecyclerView>(R.id.my_loans_recycler)
        @Suppress("UNCHECKED_CAST") val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // View type 0 is used for every row; bindViewHolder fills each new holder from position i.
        return (0 until a.itemCount).map { i -> a.createViewHolder(parent, 0).also { a.bindViewHolder(it, i) } }
    }

    private fun text(vh: RecyclerView.ViewHolder, id: Int) = vh.itemView.findViewById<TextView>(id).text.toString()

    private fun summary(f: MyLoansFragment) = rows(f).map { text(it, R.id.myloans_item_title) + " | " + text(it, R.id.myloans_remaining_time) }

    @Test
    fun loansAreListedSortedCachedShownOfflineAndRefreshed() {
        val main = signIn("1111", "1234").get()
        val f = loansOf(main)
        // Three loans are shown; the expired fourth only appears once outdated loans are turned on
        // below.
        waitUntil { count(f) == 3 }
        val days = main.getString(R.string.remaining_days)
        val expected = listOf("The Silent Harbour | 14 $days", "Northern Lights Murder | 7 $days", "Winter Roads | 2 $days")
        assertEquals(expected, summary(f))
        // The fetched loans are also stored in the session, where the offline start below finds
        // them.
        assertEquals(3, SessionUtil(main).myLoanProductItems!!.size)

        // The app started again offline shows the stored loans.
        val cm = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the same network can be restored after the offline start.
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = loansOf(Robolectric.buildActivity(AppMainActivity::class.java).setup().get())
        waitUntil { count(offline) == 3 }
        assertEquals(expected, summary(offline))

        // Back online, a refresh fetches again: with outdated loans shown the expired one comes too.
        shadowOf(cm).setActiveNetworkInfo(network)
        // Turns on outdated loans for card 1111 in the same settings file signIn writes to.
        main.getSharedPreferences("SettingsPref1111", 0).edit().putString(main.getString(R.string.pref_outdated_loans), "true").commit()
        offline.onRefresh()
        waitUntil { count(offline) == 4 }
        assertEquals(expected + "Kitchen Stories | Outdated 3 days ago", summary(offline))
    }

    @Test
    fun returningALicenceLoanRemovesIt() {
        val main = signIn("1111", "1234").get()
        val f = loansOf(main)
        waitUntil { count(f) == 3 }
        val rows = rows(f)
        // Only licence loans can be returned in the app (Winter Roads is an access loan).
        assertEquals(listOf(true, true, false), rows.map { it.itemView.findViewById<ImageButton>(R.id.btnReturnLoan).visibility == View.VISIBLE })

        // Row 0 is The Silent Harbour, a licence loan; returning it asks for confirmation first.
        rows[0].itemView.findViewById<ImageButton>(R.id.btnReturnLoan).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The list shrinks before any refresh; the refresh below then shows the server agrees.
        waitUntil { count(f) == 2 }
        assertEquals(listOf("Northern Lights Murder", "Winter Roads"), rows(f).map { text(it, R.id.myloans_item_title) })

        // The server no longer has it either.
        f.onRefresh()
        // Waits for the refresh to finish, shown by the dirty flag being cleared, before counting.
        waitUntil { !AppStatus.isMyLoansDirty && count(f)!! > 0 }
        assertEquals(2, count(f))
    }

    @Test
    fun fetchingEndsWhenADetailsRequestFailsOrALoanLacksAStream() {
        val app = signIn("1111", "1234")
        val main = app.get()
        val f = loansOf(main)
        waitUntil { count(f) == 3 }
        // Two loans fetched again: one has only its HLS and Dash streams, the other's details request fails.
        val loan = SessionUtil(main).loans!!.first { it.ProductReference == 2001 }.apply { Links!!.removeAt(2) }
        // Puts the fragment in the state of a fetch of two loans that has just begun: an empty
        // list, two loans expected and the refresh spinner on.
        f.listLoans = arrayListOf(); f.maxLoans = 2; f.swipeRefresh.isRefreshing = true
        GetLoansHandler(loan, f).onResponse(JSONObject(URL(Global.baseUrl + "products/2001").readText()))
        GetLoansHandler(loan, f).onError("Unknown product")
        // The spinner stops after the second of the two answers even though one of them failed.
        assertFalse(f.swipeRefresh.isRefreshing)
        // Only the loan whose details arrived is listed, though it lacks one stream.
        assertEquals(listOf("The Silent Harbour"), rows(f).map { text(it, R.id.myloans_item_title) })

        // Closed, the screen no longer listens for download updates.
        app.pause().stop().destroy()
        // After destroy, no receiver is registered for the action the fragment uses for download
        // updates.
        assertTrue(shadowOf(main.application).registeredReceivers.none { it.intentFilter.hasAction("com.axiell.biblio.services.myloans.updateui") })
    }

    private fun item(title: String, expiry: String?) =
        ProductItem(1, title, null, null, null, null, "https://media.example/covers/1.png", null, null, "Audiobook",
            null, null, null, expiry, null, null).apply { coverImageSmallUrl = coverImageCDN }

    /**
     * Formats a time offsetMinutes from now, to the minute in local time, as an expiry string;
     * negative offsets give past times.
     */
    private fun at(offsetMinutes: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(Date(System.currentTimeMillis() + offsetMinutes * 60_000))

    @Test
    fun expiryTextsAndSortOrder() {
        val main = signIn("1111", "1234").get()
        val f = loansOf(main)
        waitUntil { count(f) == 3 }
        // C expires in exactly one day and A five minutes later; D expired three days ago and has
        // a Dash stream; E has five days left.
        val items = listOf(item("B", at(0)), item("C", at(24 * 60)), item("A", at(24 * 60 + 5)), item("D", at(-3 * 24 * 60)).apply { dashStream = "https://media.example/media/d/manifest.mpd" }, item("E", at(5 * 24 * 60)))
        val sorted = ArrayList(items.sortedWith(ThenByTitleComparator(DaysLeftDescendingComparator())))
        // Sorted by days left, most first, then by title: A and C both count one day and go by
        // title, B with under a day counts zero, and the expired D comes last.
        assertEquals(listOf("E", "A", "C", "B", "D"), sorted.map { it.title })

        // MyLoansAdapter is an inner class of the fragment, so it is created on f and binds the
        // hand-made list instead of the fetched one.
        val rows = rows(f, f.MyLoansAdapter(sorted))
        val texts = rows.map { text(it, R.id.myloans_remaining_time) }
        val day = main.getString(R.string.remaining_day)
        // B, expiring now, shows 0 hours rather than 0 days; D shows how long ago it ran out.
        assertEquals(listOf("5 " + main.getString(R.string.remaining_days), "1 $day", "1 $day",
            "0 " + main.getString(R.string.remaining_hours), "Outdated 3 days ago"), texts)
        // The outdated loan stays grey, with no offline switch.
        assertEquals(main.getColor(R.color.grey), rows[4].itemView.findViewById<CardView>(R.id.my_loans_card).cardBackgroundColor.defaultColor)
        assertEquals(View.GONE, rows[4].itemView.findViewById<Switch>(R.id.myloans_avail_offline).visibility)
        // An item with no expiry date counts as 0 days left.
        assertEquals(0, item("X", null).daysLeft)
    }
}
