/*
 * Feeds an ExpandableListView with the support FAQ: each header string is a group, and the string
 * at the same index of children is that group's single child, so children needs at least as many
 * entries as headers. Group and child rows are inflated from their own layouts, or reused from
 * convertView, and only their text is set.
 */
package com.Lanbevex.LibraryApp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.Lanbevex.LibraryApp.R

/**
 * The support FAQ: each question (header) is a group with its answer (child at the same index)
 * as its only child.
 */
class SupportListAdapter(
    private val context: Context,
    private val headers: List<String>,
    private val children: List<String>
) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int {
        return headers.size
    }

    /**
     * One child per group: the answer is looked up by groupPosition, so childPosition is 0 in
     * every child call.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return 1
    }

    override fun getGroup(groupPosition: Int): Any {
        return headers[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return children[groupPosition]
    }

    /**
     * Ids are plain positions and so change whenever the lists change; hasStableIds reports false
     * to match.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.support_list_group, parent, false)
        view.findViewById<TextView>(R.id.support_list_header).text = headers[groupPosition]
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?,
                              parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.support_list_item, parent, false)
        view.findViewById<TextView>(R.id.support_list_child).text = children[groupPosition]
        return view
    }
}
