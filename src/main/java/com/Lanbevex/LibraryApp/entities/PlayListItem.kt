/*
 * One playlist entry holding its position, URL and duration, with a link back to its playlist.
 */
package com.Lanbevex.LibraryApp.entities

import java.net.URI

class PlayListItem {

    var playlist: PlayList? = null

    var index: Int = 0

    var url: URI? = null

    var duration: Int = 0
}
