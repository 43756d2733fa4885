/*
 * Acts on the answer to a return-loan dialog. Confirm sends a cancel-loan request for the user's
 * identity and the item's loan ID, and ReturnBookHandler takes the reply.
 */
package com.Lanbevex.LibraryApp.fragments

import android.content.DialogInterface
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.entities.User
import com.Lanbevex.LibraryApp.services.MessageHandler

class ReturnBookRunnable(private val choice: Int, private val fragment: MyLoansFragment, private val item: ProductItem, private val dialog: DialogInterface) : Runnable{
    override fun run() {

        when (choice) {
            DialogInterface.BUTTON_POSITIVE -> {
                val returnBookHandler = ReturnBookHandler(fragment, item)
                // Nothing is sent when the fragment has no context or the item has no loan ID, and
                // the dialog is left open.
                fragment.context?.let {
                    val messageHandler = MessageHandler(returnBookHandler, it)
                    item.loanId?.let { loanId ->
                        messageHandler.cancelLoan(User.identity, loanId)
                    }
                }
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                dialog.cancel()
            }
        }
    }
}
