package com.Lanbevex.LibraryApp.Helpers

import android.content.Context

import com.Lanbevex.LibraryApp.utils.Constants
import com.Lanbevex.LibraryApp.utils.SessionUtil

class Gdpr(var context: Context, var card: String?) {

    private val sessionUtil = SessionUtil(context)
    var latestUserConsent: Int? = 0

    private var cardNumber = ""

    var termsAccepted = false

    var updatedTerms = false

    init {

        cardNumber = card ?: ""

        latestUserConsent = sessionUtil.getUserGdprConsent(cardNumber)

        // GDPR_VERSION is the consent value for the current terms; any other non-zero value means older terms were accepted
        termsAccepted = (latestUserConsent == Constants.GDPR_VERSION)

        if (latestUserConsent != Constants.GDPR_VERSION) {
            if(latestUserConsent != 0) {
                updatedTerms = true
            }
        }
    }
    fun saveUserConsent() {
        sessionUtil.saveUserGdprConsent(cardNumber)

    }

}
