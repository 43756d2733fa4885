/*
 * Enumerates three audio format values, Mp3, Dash and HLS, with no extra data.
 */
package com.Lanbevex.LibraryApp.utils

enum class AudioFormat {
    Mp3, Dash, HLS
}
