/*
 * Checks that MessageHandler reports failures through onError of its IMessage listener. errorOf
 * builds a handler around a listener that records either a response or an error, runs one request
 * and polls until one of them arrives, returning the error, or null if a response came instead.
 */
package com.Lanbevex.LibraryApp

import com.Lanbevex.LibraryApp.ExploreSupport.waitUntil
import com.Lanbevex.LibraryApp.entities.Identity
import com.Lanbevex.LibraryApp.services.IMessage
import com.Lanbevex.LibraryApp.services.MessageHandler
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class MessageHandlerTest {

    /** Runs one request and returns what reached the listener's onError. */
    private fun errorOf(request: (MessageHandler) -> Unit): String? {
        var answer: Any? = null
        var error: String? = null
        val listener = object : IMessage {
            override fun onResponse(response: JSONObject?) { answer = response }
            override fun onResponse(response: JSONArray?) { answer = response }
            override fun onResponse(response: String?) { answer = response }
            // A null message is stored as an empty string, so a failure with no text still ends
            // the wait in errorOf and is not mistaken for no answer.
            override fun onError(msg: String?) { error = msg ?: "" }
        }
        request(MessageHandler(listener, RuntimeEnvironment.getApplication()))
        // Answers come from other threads, so the main looper is run until one of the two fields
        // is set.
        waitUntil { answer != null || error != null }
        return error
    }

    @Test
    fun errorsReachTheListenerInTheFormItsCallersRead() {
        StubServer.start()
        StubServer.reset()
        val patron = Identity("1001", "1111", "1234")
        // A refusal gives the server's own text.
        assertTrue(errorOf { it.getLoans(Identity("1001", "1111", "0000"), true) }!!.contains("Unknown patron"))
        // A host that cannot be reached still ends in onError (the sign-in screen says sign-in is unavailable).
        assertTrue(errorOf { it.getPatronId("token", "https://unknown.example/connect/userinfo") }!!.isNotEmpty())
    }
}
