/*
 * Builds a product item from one loan's JSON details and adds it to the fragment's loan list.
 * maxLoans is the count of items still expected: each skipped or failed loan lowers it. Once the
 * list size equals it, the spinner and progress bar stop and the list is refreshed.
 */
package com.Lanbevex.LibraryApp.fragments

import com.Lanbevex.LibraryApp.entities.LoanItem
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.services.IMessage
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

class GetLoansHandler(private val loan: LoanItem, private val fragment: MyLoansFragment) : IMessage{

    override fun onResponse(response: JSONArray?) {}

    override fun onResponse(response: String?) {}

    override fun onResponse(response: JSONObject) {
        val productItem = ProductItem(JSONObject(response.toString()), loan)
        val daysLeft = productItem.daysLeft
        // Days left of -1 or less marks an expired loan, which is kept only when the session shows
        // outdated loans.
        if (daysLeft <= -1){
            if (fragment.sessionUtil.showOutdatedLoans()){
                fragment.listLoans.add(productItem)
            }
            else {
                fragment.maxLoans -= 1
            }
        }
        else {
            fragment.listLoans.add(productItem)
        }

        if(fragment.listLoans.size == fragment.maxLoans){
            fragment.swipeRefresh.isRefreshing = false
            fragment.hideProgressBar()
            fragment.updateListWhenAddedProduct()
        }
    }

    override fun onError(msg: String) {
        Timber.e(msg)
        // A loan whose details fail is left out, so the expected total shrinks and the completion
        // check can still match.
        fragment.maxLoans -= 1
        if(fragment.listLoans.size == fragment.maxLoans){
            fragment.swipeRefresh.isRefreshing = false
            fragment.hideProgressBar()
            fragment.updateListWhenAddedProduct()
        }
    }

}
