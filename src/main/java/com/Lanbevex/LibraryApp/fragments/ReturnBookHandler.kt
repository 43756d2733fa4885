/*
 * Handles the server's reply to a loan-return request. Only the string reply is acted on, and
 * errors are only logged.
 */
package com.Lanbevex.LibraryApp.fragments

import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.services.IMessage
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

class ReturnBookHandler(private val fragment: MyLoansFragment, private val item: ProductItem) : IMessage{
    override fun onResponse(response: JSONArray?) { }

    override fun onResponse(response: JSONObject?) {}

    override fun onResponse(response: String?) {

        // Any non-null string counts as success. The item then leaves the session's and the
        // fragment's loan lists, the loans reload and a confirmation toast appears.
        if (response != null) {
            fragment.sessionUtil.removeMyLoanProductItem(item)
            fragment.listLoans.remove(item)
            fragment.loadMyLoans(true)
            fragment.showToast(fragment.getString(R.string.return_License_loan_Confirmation))
        }
    }

    override fun onError(msg: String) {
        Timber.e(msg)
    }

}
