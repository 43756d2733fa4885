/*
 * Shows a support screen of frequently asked questions as an expandable list. When the fragment's
 * view is created, it inflates the layout, fills two string lists from resources, wraps them in a
 * SupportListAdapter and attaches that adapter to the ExpandableListView. The lists must be filled
 * before the adapter is built, because the lateinit fields that hold them are assigned only inside
 * prepareListData.
 */
package com.Lanbevex.LibraryApp.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView

import androidx.fragment.app.Fragment

import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.adapters.SupportListAdapter

/**
 * Keeps no state between view creations beyond these fields, which are reassigned on every call to
 * onCreateView.
 */
class SupportFragment : Fragment() {

    /**
     * Question strings, 28 entries, filled in the same order as listDataChild.
     */
    private lateinit var listDataHeader: ArrayList<String>
    /**
     * Answer strings; entry n here comes from the resource with the same number as entry n of
     * listDataHeader, so both lists have equal length.
     */
    private lateinit var listDataChild: ArrayList<String>
    private lateinit var listAdapter: SupportListAdapter
    /**
     * Taken from the inflated root view and passed on to the adapter.
     */
    private lateinit var myContext: Context

    /**
     * Runs each time the view is created, so the lists and the adapter are rebuilt and replaced
     * each time.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Return a View for the fragment's UI.
        val rootView = inflater.inflate(R.layout.fragment_support, container, false)

        myContext = rootView.context

        // Requires the fragment to be attached to an activity; the title is set again from the
        // string resource on each view creation.
        activity!!.setTitle(getString(R.string.support))

        // preparing list data
        prepareListData()

        // The adapter receives the lists as built just above; reading either lateinit field before
        // prepareListData has run would throw UninitializedPropertyAccessException.
        listAdapter = SupportListAdapter(myContext, listDataHeader, listDataChild)

        // setting list adapter
        val expanLV = rootView.findViewById<ExpandableListView>(R.id.support_ex_list)
        expanLV.setAdapter(listAdapter)

        // This fragment adds no items to the activity's options menu.
        setHasOptionsMenu(false)

        return rootView
    }

    /*
	 * Preparing the list data
	 */
    private fun prepareListData() {
        // A new list is created on each call rather than cleared, so an earlier adapter keeps its
        // own old list.
        listDataHeader = ArrayList()

        // Adding header data
        listDataHeader.add(resources.getString(R.string.faq_question_1))
        // Questions are added by resource number from 1 to 28, and each sits at its number minus
        // one; for example, faq_question_3 is at index 2.
        listDataHeader.add(resources.getString(R.string.faq_question_2))
        listDataHeader.add(resources.getString(R.string.faq_question_3))
        listDataHeader.add(resources.getString(R.string.faq_question_4))
        listDataHeader.add(resources.getString(R.string.faq_question_5))
        listDataHeader.add(resources.getString(R.string.faq_question_6))
        listDataHeader.add(resources.getString(R.string.faq_question_7))
        listDataHeader.add(resources.getString(R.string.faq_question_8))
        listDataHeader.add(resources.getString(R.string.faq_question_9))
        listDataHeader.add(resources.getString(R.string.faq_question_10))
        listDataHeader.add(resources.getString(R.string.faq_question_11))
        listDataHeader.add(resources.getString(R.string.faq_question_12))
        listDataHeader.add(resources.getString(R.string.faq_question_13))
        listDataHeader.add(resources.getString(R.string.faq_question_14))
        listDataHeader.add(resources.getString(R.string.faq_question_15))
        listDataHeader.add(resources.getString(R.string.faq_question_16))
        listDataHeader.add(resources.getString(R.string.faq_question_17))
        listDataHeader.add(resources.getString(R.string.faq_question_18))
        listDataHeader.add(resources.getString(R.string.faq_question_19))
        listDataHeader.add(resources.getString(R.string.faq_question_20))
        listDataHeader.add(resources.getString(R.string.faq_question_21))
        listDataHeader.add(resources.getString(R.string.faq_question_22))
        listDataHeader.add(resources.getString(R.string.faq_question_23))
        listDataHeader.add(resources.getString(R.string.faq_question_24))
        listDataHeader.add(resources.getString(R.string.faq_question_25))
        listDataHeader.add(resources.getString(R.string.faq_question_26))
        listDataHeader.add(resources.getString(R.string.faq_question_27))
        listDataHeader.add(resources.getString(R.string.faq_question_28))

        // Adding child data
        listDataChild = ArrayList()
        // Answers follow the same numbering, so faq_answer_3 also sits at index 2; adding a
        // question without its matching answer, or adding one in another order, puts the two lists
        // out of step.
        listDataChild.add(resources.getString(R.string.faq_answer_1))
        listDataChild.add(resources.getString(R.string.faq_answer_2))
        listDataChild.add(resources.getString(R.string.faq_answer_3))
        listDataChild.add(resources.getString(R.string.faq_answer_4))
        listDataChild.add(resources.getString(R.string.faq_answer_5))
        listDataChild.add(resources.getString(R.string.faq_answer_6))
        listDataChild.add(resources.getString(R.string.faq_answer_7))
        listDataChild.add(resources.getString(R.string.faq_answer_8))
        listDataChild.add(resources.getString(R.string.faq_answer_9))
        listDataChild.add(resources.getString(R.string.faq_answer_10))
        listDataChild.add(resources.getString(R.string.faq_answer_11))
        listDataChild.add(resources.getString(R.string.faq_answer_12))
        listDataChild.add(resources.getString(R.string.faq_answer_13))
        listDataChild.add(resources.getString(R.string.faq_answer_14))
        listDataChild.add(resources.getString(R.string.faq_answer_15))
        listDataChild.add(resources.getString(R.string.faq_answer_16))
        listDataChild.add(resources.getString(R.string.faq_answer_17))
        listDataChild.add(resources.getString(R.string.faq_answer_18))
        listDataChild.add(resources.getString(R.string.faq_answer_19))
        listDataChild.add(resources.getString(R.string.faq_answer_20))
        listDataChild.add(resources.getString(R.string.faq_answer_21))
        listDataChild.add(resources.getString(R.string.faq_answer_22))
        listDataChild.add(resources.getString(R.string.faq_answer_23))
        listDataChild.add(resources.getString(R.string.faq_answer_24))
        listDataChild.add(resources.getString(R.string.faq_answer_25))
        listDataChild.add(resources.getString(R.string.faq_answer_26))
        listDataChild.add(resources.getString(R.string.faq_answer_27))
        listDataChild.add(resources.getString(R.string.faq_answer_28))

    }

}
