/*
 * Acts on the answer to a delete-book dialog. Confirm shows a progress bar and deletes the item's
 * .lcpl file from the fragment's ebook folder. It then looks up the stored book by the session's
 * ebook ID for the item, deletes the file at that book's url and removes its database row. After
 * that it hides the switch and shows a confirmation toast. Cancel sets the switch to enabled and
 * checked, then cancels the dialog.
 */
package com.Lanbevex.LibraryApp.fragments

import android.content.DialogInterface
import android.view.View
import android.widget.Switch
import android.widget.Toast
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.entities.ProductItem
import java.io.File

class DeleteBookRunnable(private val choice: Int, private val fragment: MyLoansFragment, private val item: ProductItem, private val switchView: Switch, private val dialog: DialogInterface) : Runnable{
    override fun run() {
        when (choice) {
            DialogInterface.BUTTON_POSITIVE -> {
                fragment.showProgressBar(fragment.getString(R.string.deleting_book))
                try {
                    val file =
                        File("${fragment.ebookFolderPath}/${item.id}.lcpl")
                    // A missing file is not treated as an error; the delete is just skipped.
                    if (file.exists()) {
                        file.delete()
                    }
                    val books = fragment.database.books
                    var bookItems =
                        books.has(fragment.sessionUtil.getEBookID(item.id.toString()))
                    // Only the first match is used; a null or empty result leaves the database and
                    // files as they are.
                    if (!bookItems.isNullOrEmpty()) {
                        val bookFile = File(bookItems[0].url!!)
                        if (bookFile.exists()) {
                            bookFile.delete()
                        }

                        fragment.database.books.delete(bookItems[0])
                    }
                } catch (e: Exception) {
                    // The book stays when a deletion throws: the switch turns back on and the user
                    // is asked to try again.
                    switchView.isChecked = true
                    fragment.hideProgressBar()
                    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.please_try_again),
                        Toast.LENGTH_SHORT).show()
                    // Returning here skips the hide-and-confirm steps below, so the switch stays
                    // visible.
                    return
                }
                switchView.visibility = View.INVISIBLE
                fragment.hideProgressBar()
                Toast.makeText(fragment.requireContext(), fragment.getString(R.string.book_deleted),
                    Toast.LENGTH_SHORT).show()
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                switchView.isEnabled = true
                switchView.isChecked = true
                dialog.cancel()
            }
        }
    }
}
