/*
 * Checks the terms-of-use screen that card 1111, with the terms not yet accepted, is sent to after
 * sign-in, for both answers. termsScreen signs in, finds the ConfirmTermsOfUse intent among the
 * started activities and builds that activity; each test then presses one button and checks the
 * stored acceptance for the card through Gdpr.
 */
package com.Lanbevex.LibraryApp

import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.Lanbevex.LibraryApp.ExploreSupport.signIn
import com.Lanbevex.LibraryApp.ExploreSupport.waitUntil
import com.Lanbevex.LibraryApp.Helpers.Gdpr
import com.Lanbevex.LibraryApp.fragments.ConfirmTermsOfUse
import com.Lanbevex.LibraryApp.utils.MetricsType
import com.Lanbevex.LibraryApp.utils.SessionUtil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.Api
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class GdprTermsTest {

    /** Signed in with the terms not yet accepted: my loans opens the terms screen. */
    private fun termsScreen(): ConfirmTermsOfUse {
        val main = signIn("1111", "1234").get()
        // nextStartedActivity returns null once the recorded intents run out, which ends the
        // sequence, so first throws NoSuchElementException if no terms intent was started.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == ConfirmTermsOfUse::class.java.name }
        return Robolectric.buildActivity(ConfirmTermsOfUse::class.java, intent).setup().get()
    }

    @Test
    fun acceptingTheTermsIsRememberedForTheCard() {
        val terms = termsScreen()
        terms.findViewById<Button>(R.id.btnConfirm).performClick()
        assertTrue(terms.isFinishing)
        assertTrue(Gdpr(terms, "1111").termsAccepted)
        // Reads the stub server's recorded metrics under the Api lock, waiting until one of
        // LOGGEDIN type has arrived after the accept.
        waitUntil { synchronized(Api) { Api.metrics.any { it.get("MetricsType").asInt == MetricsType.LOGGEDIN.metricsType } } }
    }

    @Test
    fun rejectingTheTermsLogsOut() {
        val terms = termsScreen()
        terms.findViewById<Button>(R.id.btnReject).performClick()
        // Rejecting puts up a confirm dialog; its positive button confirms logging out.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Logging out ends the process; the exit is stopped here so that the test run goes on.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // The logout work runs when the main looper is idled, so this is where the exit is
            // reached; the test expects it to stop there with the SecurityException thrown by
            // checkExit.
            assertThrows(SecurityException::class.java) { shadowOf(Looper.getMainLooper()).idle() }
        } finally {
            // Cleared in finally so later tests in the same JVM do not run with exits blocked.
            System.setSecurityManager(null)
        }
        // After the stopped exit the session is gone, the screen is closing and the card's terms
        // are still not accepted.
        assertFalse(SessionUtil(terms).isLogged())
        assertTrue(terms.isFinishing)
        assertFalse(Gdpr(terms, "1111").termsAccepted)
    }
}
