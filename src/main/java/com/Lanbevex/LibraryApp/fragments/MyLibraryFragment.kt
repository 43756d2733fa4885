/*
 * Shows the contact details and description of the user's library. onCreateView binds five text
 * views and requests the library whose reference is stored in the session. The reply comes back
 * through the IMessage callback as a string, Gson parses it into a LibraryItem, and its fields are
 * copied into the views. Only the string response is used: JSON object and array replies are
 * ignored, and errors are only logged.
 */
package com.Lanbevex.LibraryApp.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.entities.Identity
import com.Lanbevex.LibraryApp.entities.LibraryItem
import com.Lanbevex.LibraryApp.services.IMessage
import com.Lanbevex.LibraryApp.services.MessageHandler
import com.Lanbevex.LibraryApp.utils.SessionUtil
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

class MyLibraryFragment : Fragment() {
    /**
     * This is set only when the response arrives, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var libraryItem: LibraryItem
    private lateinit var myContext: Context
    private lateinit var sessionUtil: SessionUtil
    private lateinit var libraryName: TextView
    private lateinit var librarySite: TextView
    private lateinit var libraryMail: TextView
    private lateinit var libraryPhone: TextView
    private lateinit var libraryDesc: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_my_library, container, false)
        myContext = v.context
        sessionUtil = SessionUtil(myContext)
        libraryName = v.findViewById(R.id.my_library_name)
        librarySite = v.findViewById(R.id.my_library_site)
        libraryMail = v.findViewById(R.id.my_library_mail)
        libraryPhone = v.findViewById(R.id.my_library_phone)
        libraryDesc = v.findViewById(R.id.my_library_desc)

        // The stored library reference is turned into a string and used as the service id of the
        // request.
        getLibraryInfo(sessionUtil.library.LibraryReference.toString())
        setHasOptionsMenu(false)
        return v
    }

    private fun getLibraryInfo(serviceId: String) {
        val callback: IMessage = object : IMessage {
            override fun onResponse(response: String?) {
                // By default Gson maps JSON keys onto LibraryItem fields by name, so keys such as
                // Name must match the field names exactly.
                libraryItem = Gson().fromJson(response.toString(), LibraryItem::class.java)
                setValues(libraryItem)

            }

            override fun onResponse(response: JSONObject) {}
            override fun onResponse(response: JSONArray) {}
            override fun onError(msg: String?) {
                Timber.e(msg)
            }
        }
        // If the fragment has no context, the request is skipped and the views keep their layout
        // defaults.
        val context = context ?: return
        // The Identity carries only the service id, with its other two values left as empty
        // strings.
        MessageHandler(callback, context).getLibrary(Identity(serviceId, "", ""))
    }

    /**
     * The values are copied verbatim, so an absent field in the response leaves the matching view
     * empty.
     */
    private fun setValues(library: LibraryItem) {
        libraryName.text = library.Name
        librarySite.text = library.SiteURL
        libraryMail.text = library.SupportEmail
        libraryPhone.text = library.SupportPhone
        libraryDesc.text = library.InfoText
    }
}
