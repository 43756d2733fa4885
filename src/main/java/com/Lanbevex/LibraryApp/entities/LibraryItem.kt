/*
 * Holds a library's name, reference, description, web addresses and support contacts, and passes
 * them between Android components as a Parcel. writeToParcel writes the seven strings in a fixed
 * order, and the Parcel constructor reads them back in that same order, so the two lists must
 * change together. CREATOR is what Android calls to rebuild single items and arrays.
 */
package com.Lanbevex.LibraryApp.entities

import android.os.Parcel
import android.os.Parcelable

class LibraryItem() : Parcelable {

    var Name: String? = null

    var LibraryReference: String? = null

    var InfoText: String? = null

    var LibraryWebAddress: String? = null

    var SiteURL: String? = null

    var SupportEmail: String? = null

    var SupportPhone: String? = null

    constructor(parcel: Parcel) : this() {
        Name = parcel.readString()
        LibraryReference = parcel.readString()
        InfoText = parcel.readString()
        LibraryWebAddress = parcel.readString()
        SiteURL = parcel.readString()
        SupportEmail = parcel.readString()
        SupportPhone = parcel.readString()

        // Any string that came back null becomes empty, so an item read from a parcel has no null
        // fields, while one made with the no-arg constructor starts with all of them null.
        if (Name == null) {
            Name = ""
        }
        if (LibraryReference == null) {
            LibraryReference = ""
        }
        if (InfoText == null) {
            InfoText = ""
        }
        if (LibraryWebAddress == null) {
            LibraryWebAddress = ""
        }
        if (SiteURL == null) {
            SiteURL = ""
        }
        if (SupportEmail == null) {
            SupportEmail = ""
        }
        if (SupportPhone == null) {
            SupportPhone = ""
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Name)
        parcel.writeString(LibraryReference)
        parcel.writeString(InfoText)
        parcel.writeString(LibraryWebAddress)
        parcel.writeString(SiteURL)
        parcel.writeString(SupportEmail)
        parcel.writeString(SupportPhone)
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LibraryItem> {
        override fun createFromParcel(parcel: Parcel): LibraryItem {
            return LibraryItem(parcel)
        }

        override fun newArray(size: Int): Array<LibraryItem?> {
            return arrayOfNulls(size)
        }
    }
}
