/*
 * Keeps shared running totals of download time and download size for the whole process.
 */
package com.Lanbevex.LibraryApp.entities

class Monitoring {

    companion object {
        var totalDownloadTime: Long = 0
        var totalDownloadSize: Int = 0

    }
}
