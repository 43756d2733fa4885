/*
 * Binds a list of DrawerItem entries to row views, each showing the item's name and icon drawable,
 * and passes row clicks to a ClickListener as the item's name. getView inflates a row only when no
 * recycled view is offered. It caches the row's child views in a holder stored in the view's tag,
 * so recycled rows skip findViewById.
 */
package com.Lanbevex.LibraryApp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.entities.DrawerItem

class CustomDrawerAdapter(context: Context, layoutResourceID: Int, listItems: List<DrawerItem> ) : ArrayAdapter<DrawerItem>(context, layoutResourceID, listItems) {

    private val mContext: Context = context
    private var drawerItemList: List<DrawerItem> = listItems
    private val resId: Int = layoutResourceID
    /**
     * Stays null until setOnClickListener is called, so clicks before that do nothing.
     */
    private var onClickListener: ClickListener? = null

    fun setOnClickListener(onClickListener: ClickListener) {
        this.onClickListener = onClickListener
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val drawerHolder: DrawerItemHolder
        lateinit var view: View

        if(convertView == null) {
            val inflater: LayoutInflater = LayoutInflater.from(mContext)

            view = inflater.inflate(resId, parent, false)

            drawerHolder = DrawerItemHolder()
            drawerHolder.itemName = view.findViewById(R.id.drawer_itemName)
            drawerHolder.itemIcon = view.findViewById(R.id.drawer_icon)
            view.tag = drawerHolder

        } else {
            view = convertView
            // A recycled view was built by the branch above, so its tag holds a DrawerItemHolder.
            drawerHolder = view.tag as DrawerItemHolder
        }

        val dItem: DrawerItem = drawerItemList[position]

        drawerHolder.itemName.text = dItem.itemName
        drawerHolder.itemIcon.setImageDrawable(ResourcesCompat.getDrawable(view.resources, dItem.imgResID, null))
        // The listener is replaced on every bind, so a recycled row reports its current item.
        view.setOnClickListener { onClickListener?.onClick(dItem.itemName) }

        return view
    }

    inner class DrawerItemHolder {
       lateinit var itemName: TextView
       lateinit var itemIcon: ImageView
    }

    interface ClickListener {
        fun onClick(mTitle: String)
    }
}
