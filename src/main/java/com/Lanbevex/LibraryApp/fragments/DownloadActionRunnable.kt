/*
 * Acts on the answer to a remove-download dialog. Confirm first stops the player and the
 * notification service if they are playing this same item, then sends a remove command. Cancel
 * pauses the download when one is tracked for the item, otherwise restores the switch.
 */
package com.Lanbevex.LibraryApp.fragments

import android.content.DialogInterface
import android.widget.Switch
import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.entities.User
import com.Lanbevex.LibraryApp.player.MyExoPlayer

class DownloadActionRunnable(private val choice: Int, private val fragment: MyLoansFragment, private val item: ProductItem, private val switchView: Switch, private val dialog: DialogInterface) : Runnable{
    override fun run() {
        when (choice) {
            DialogInterface.BUTTON_POSITIVE -> {
                fragment.showProgressBar(fragment.getString(R.string.deleting_book))
                if (MyExoPlayer.mediaPlayer != null && (MyExoPlayer.productItemId == item.id)) {
                    fragment.stopNotificationService()
                    MyExoPlayer.stopPlayer()
                }

                fragment.sendDownloadCommand("ACTION_REMOVE_DOWNLOAD", item.dashStream, item.id)
                fragment.hideProgressBar()
                fragment.selectedSwitch!!.isEnabled = true
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                // Download keys join the user's card ID and the item ID with a slash, e.g. card 42
                // and item 7 give "42/7".
                if (OfflineVars.dashDownloads.containsKey(User.identity.cardId + "/" + item.id!!)) {
                    fragment.sendDownloadCommand("ACTION_PAUSE_DOWNLOAD", item.dashStream, item.id)

                } else {
                    switchView.isEnabled = true
                    switchView.isChecked = true
                }
                // The dialog is cancelled in both cancel cases.
                dialog.cancel()
            }
        }
    }
}
