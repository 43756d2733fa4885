/*
 * Closes the fragment's alert dialog three seconds after starting; the one-second ticks do
 * nothing.
 */
package com.Lanbevex.LibraryApp.fragments

import android.os.CountDownTimer

class DismissDialogTimer(private val fragment: MyLoansFragment) : CountDownTimer(3000, 1000){
    override fun onTick(millisUntilFinished: Long) {

    }

    override fun onFinish() {
        fragment.alertDialog.dismiss()
    }

}
