package com.Lanbevex.LibraryApp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.Lanbevex.LibraryApp.entities.LibraryItem
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import com.Lanbevex.LibraryApp.services.VolleyRequestQueue
import com.Lanbevex.LibraryApp.utils.AppStatus
import com.Lanbevex.LibraryApp.utils.SessionUtil
import com.android.volley.RequestQueue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

/** Shared steps of the explore, search, borrow and item-detail tests. */
object ExploreSupport {
    /** The stub server with its data as shipped, a patron of library 1001 signed in, and the app started. */
    fun signIn(card: String = "2222", pin: String = "2345", settings: Map<Int, String> = emptyMap()): ActivityController<AppMainActivity> {
        StubServer.start()
        StubServer.reset()
        val app = RuntimeEnvironment.getApplication()
        // As in a new process: no answer of an earlier test's screens is still on its way, and the loans are to be fetched.
        VolleyRequestQueue.getInstance(app).requestQueue.cancelAll { true }
        AppStatus.isMyLoansDirty = true
        SessionUtil(app).createLogin(LibraryItem().apply { Name = "Westbay"; LibraryReference = "1001" }, card, pin)
        val prefs = app.getSharedPreferences("SettingsPref$card", 0).edit()
        settings.forEach { (key, value) -> prefs.putString(app.getString(key), value) }
        prefs.commit()
        return Robolectric.buildActivity(AppMainActivity::class.java).setup()
    }

    /** Picks a drawer item, as the user does, and lets the screen come up. */
    fun open(main: AppMainActivity, title: Int) {
        main.onClick(main.getString(title))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the main looper run until the condition holds (answers come from other threads). */
    fun waitUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs [leave], then waits until the request whose address holds [part] has had its answer handled. */
    fun answeredAfter(main: AppMainActivity, part: String, leave: () -> Unit) {
        val answered = mutableListOf<String>()
        val listener = RequestQueue.RequestFinishedListener<Any> { answered.add(it.url) }
        val queue = VolleyRequestQueue.getInstance(main).requestQueue
        queue.addRequestFinishedListener(listener)
        leave()
        waitUntil { answered.any { part in it } }
        queue.removeRequestFinishedListener(listener)
    }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
