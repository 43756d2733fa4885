/*
 * Drives the sign-in screen of the signed-out app in three ways: card and pin for library 1001,
 * the same form for library 2726, and an authorization flow through AppAuth for library 2145.
 * loginScreen starts the app and pick answers the library picker's result with a LibraryItem,
 * which the screen needs before signIn types card and pin and presses the button. assertSignedIn
 * then waits for the session and checks the User identity and that the main navigation graph is
 * active.
 */
package com.Lanbevex.LibraryApp

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.Lanbevex.LibraryApp.ExploreSupport.waitUntil
import com.Lanbevex.LibraryApp.entities.LibraryItem
import com.Lanbevex.LibraryApp.entities.User
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import com.Lanbevex.LibraryApp.utils.SessionUtil
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.Api
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /** The app as it starts signed out (LoginFragment), with a library picked in the library list. */
    private fun loginScreen(library: String): AppMainActivity {
        StubServer.start()
        return pick(Robolectric.buildActivity(AppMainActivity::class.java).setup().get(), library)
    }

    private fun pick(main: AppMainActivity, library: String): AppMainActivity {
        main.findViewById<EditText>(R.id.etLibrary).performClick()
        val picked = LibraryItem().apply { Name = "Library $library"; LibraryReference = library }
        // The click on the library field starts a picker for a result; the test returns that
        // result itself, as the picker would, using the intent that was recorded.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("SELECTED_LIBRARY", picked))
        return main
    }

    private fun signIn(main: AppMainActivity, card: String, pin: String) {
        main.findViewById<EditText>(R.id.etCard).setText(card)
        main.findViewById<EditText>(R.id.etPinCode).setText(pin)
        main.findViewById<Button>(R.id.btnLogin).performClick()
    }

    private fun assertSignedIn(main: AppMainActivity, library: String, card: String) {
        // Signing in finishes on a later looper pass, so the session is polled before the identity
        // is read.
        waitUntil { SessionUtil(main).isLogged() }
        assertEquals(library, User.identity.libraryReference)
        assertEquals(card, User.identity.cardId)
        assertEquals(R.id.nav_main, main.navController!!.graph.id)
    }

    @Test
    fun cardAndPinAfterEmptyFieldsAndAWrongPin() {
        val main = loginScreen("1001")
        // A pin of one space counts as empty too, as the error expected on etPinCode shows.
        signIn(main, "", " ")
        assertEquals(main.getString(R.string.card_number_entry), main.findViewById<EditText>(R.id.etCard).error?.toString())
        assertEquals(main.getString(R.string.password_entry), main.findViewById<EditText>(R.id.etPinCode).error?.toString())

        signIn(main, "1111", "9999")
        // A wrong pin gives a dialog whose message starts with the validate_login text; the rest
        // of the message is not checked.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message.startsWith(main.getString(R.string.validate_login)))
        assertFalse(SessionUtil(main).isLogged())
        ShadowDialog.getLatestDialog().dismiss()

        signIn(main, "1111", "1234")
        assertSignedIn(main, "1001", "1111")
    }

    @Test
    fun library2726SignsInThroughTheIls() {
        val main = loginScreen("2726")
        signIn(main, "27260001", "4321")
        assertSignedIn(main, "2726", "27260001")
    }

    @Test
    fun aSignInAnsweredAfterTheScreenIsLeftIsDropped() {
        val main = loginScreen("2726")
        signIn(main, "27260001", "4321")
        // The ILS token is in (the screen takes touches again); before the patron check answers, the user picks
        // Login in the drawer, which puts up a new sign-in screen.
        var left = false
        // Polls from the test thread; the progress check and the drawer click happen under the Api
        // lock, so they are one step with respect to any code synchronized on Api.
        while (!left) {
            synchronized(Api) {
                shadowOf(Looper.getMainLooper()).idle()
                // A hidden progress bar is the sign that the token step is done and the screen
                // takes input again.
                if (main.findViewById<ProgressBar>(R.id.loading_login_status).visibility == View.GONE) {
                    main.onClick(main.getString(R.string.login))
                    main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.executePendingTransactions()
                    left = true
                }
            }
            Thread.sleep(20)
        }
        // The new screen needs its library picked again; the answer meant for the first screen
        // must not disturb it, and this sign-in must succeed.
        signIn(pick(main, "2726"), "27260001", "4321")
        assertSignedIn(main, "2726", "27260001")
    }

    @Test
    fun library2145SignsInThroughTheSignInService() {
        installBrowser()
        // Picking the library starts the authorization at once.
        val main = loginScreen("2145")
        // The authorization is started for a result; the same intent is needed at the end to hand
        // the result back to main.
        val authorization = shadowOf(main).nextStartedActivityForResult.intent
        val manager = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, authorization).setup()
        // The first intent the management activity starts that points at the sign-in host is the
        // browser one.
        val browser = generateSequence { shadowOf(manager.get()).nextStartedActivity }.first { it.data?.host == "idp.example" }
        // What the browser does: the sign-in service sends it back to the app with a code.
        val page = URL(browser.data.toString()).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header keeps the address that leads back to
        // the app instead of being fetched.
        page.instanceFollowRedirects = false
        val redirect = Uri.parse(page.getHeaderField("Location"))
        // The redirect reaches the app through AppAuth's receiver, as the manifest routes it.
        val view = Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE)
        // Checks that the redirect address resolves to AppAuth's receiver before the test relies
        // on it.
        assertEquals(RedirectUriReceiverActivity::class.java.name, main.packageManager.resolveActivity(view, 0)?.activityInfo?.name)
        val receiver = Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, view).create().get()
        val response = generateSequence { shadowOf(receiver).nextStartedActivity }
            .first { it.component?.className == AuthorizationManagementActivity::class.java.name }
        // The receiver forwards the response to the management activity as a new intent; pause and
        // resume let it handle that intent, and idling the looper runs what it posts.
        manager.newIntent(response).pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val result = shadowOf(manager.get())
        // The management activity's result is handed to main as the answer to the original
        // authorization request.
        shadowOf(main).receiveResult(authorization, result.resultCode, result.resultIntent)
        // The card id here comes from the sign-in service, since no card was typed for this
        // library.
        assertSignedIn(main, "2145", "21450001")
    }

    /** A browser on the device, which AppAuth needs to start an authorization. */
    private fun installBrowser() {
        val packages = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager)
        val name = "org.example.browser"
        packages.installPackage(PackageInfo().apply {
            packageName = name; versionName = "1"; signatures = arrayOf(Signature("00"))
            applicationInfo = ApplicationInfo().apply { packageName = name }
        })
        // Registers the browser for browsable view intents, with a filter for both http and https,
        // so AppAuth finds a browser to use.
        packages.addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = name; this.name = "$name.Browser" }
                filter = IntentFilter(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https")
                }
            })
    }
}
