/*
 * Builds a static about screen: it inflates the layout, fills the version line from the installed
 * package info, and makes three text views open fixed web addresses through an ACTION_VIEW intent.
 * The terms view instead opens ConfirmTermsOfUse in its read-only mode.
 */
package com.Lanbevex.LibraryApp.fragments

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.Lanbevex.LibraryApp.R

class AboutFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_about, container, false)

        val c = v.context

        val textCredits = v.findViewById<TextView>(R.id.infoTxtCredits)
        val terms = v.findViewById<TextView>(R.id.terms)
        val textReadium = v.findViewById<TextView>(R.id.textReadium)
        val textWCAG = v.findViewById<TextView>(R.id.wcagInfo)

        val tvversion = v.findViewById<TextView>(R.id.about_version)
        val pInfo = c.packageManager.getPackageInfo(c.packageName, 0)
        // getPackageInfo with flags 0 reads this app's own installed package, and its versionName
        // fills the format placeholder of the version string resource.
        tvversion.text = getString(R.string.version).format(pInfo.versionName)

        textCredits.setOnClickListener {
            val url = "https://www.vendormedia.example"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // requireActivity throws IllegalStateException if the fragment is no longer attached
            // when the tap arrives.
            requireActivity().startActivity(intent)
        }

        textReadium.setOnClickListener {
            val url = "https://www.readium.org"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            requireActivity().startActivity(intent)
        }

        textWCAG.setOnClickListener {
            val url = "https://www.vendor.example/accessibility/"
            val intent = Intent(Intent.ACTION_VIEW,  Uri.parse(url))
            requireActivity().startActivity(intent)
        }
        // The underline flag is OR-ed into the existing paint flags so that flags already set on
        // the view stay set.
        textWCAG.paintFlags = textWCAG.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        terms.setOnClickListener {
            showTermsOfUse()
        }

        // Passing false means this fragment adds no items to the options menu.
        setHasOptionsMenu(false)
        return v
    }

    private fun showTermsOfUse() {
        val intent = Intent(activity, ConfirmTermsOfUse::class.java)
        // ShowOnly set to true makes ConfirmTermsOfUse hide its update notice and reject button
        // and relabel the confirm button as close.
        intent.putExtra("ShowOnly", true)
        startActivity(intent)
    }

}
