/*
 * Process-wide mutable state kept in a companion object: a shared library list, feature flags and
 * the API base URL, all reachable without an instance.
 */
package com.Lanbevex.LibraryApp.entities

class Global {

    companion object {
        var libaryList:ArrayList<LibraryItem> = ArrayList<LibraryItem>()
        var useBetaFeatures: Boolean = true
        var showLandmark:Boolean = false
        var showSearch:Boolean = false
        var showHighlight:Boolean = false
        val baseUrl = "https://api.example/api_mobile/v1.1/"

    }

}
