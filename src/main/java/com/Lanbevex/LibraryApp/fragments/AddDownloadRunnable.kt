/*
 * Acts on the answer to a confirm-download dialog. Confirm marks the fragment's selected switch
 * (not the switch passed in) as waiting, disables the list and sends an add-download command with
 * the item's dashStream and ID. Cancel sets the given switch to enabled and unchecked and cancels
 * the dialog.
 */
package com.Lanbevex.LibraryApp.fragments

import android.content.DialogInterface
import android.widget.Switch
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.entities.ProductItem

class AddDownloadRunnable(private val choice: Int, private val fragment: MyLoansFragment, private val item: ProductItem, private val switchView: Switch, private val dialog: DialogInterface) : Runnable{
    override fun run() {

        // Any other choice value, such as a neutral button, does nothing.
        when (choice) {
            DialogInterface.BUTTON_POSITIVE -> {
                fragment.selectedSwitch!!.text  = fragment.getText(R.string.waiting_for_downloading)
                fragment.recyclerView.isEnabled = false
                fragment.sendDownloadCommand("ACTION_ADD_DOWNLOAD", item.dashStream, item.id)
                fragment.selectedSwitch!!.isEnabled = true
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                switchView.isEnabled = true
                switchView.isChecked = false
                dialog.cancel()
            }
        }
    }
}
