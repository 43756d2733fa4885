/*
 * Keeps a process-wide flag for whether the player is paused.
 */
package com.Lanbevex.LibraryApp.Helpers

class PhoneState(){

    companion object{
        var isPlayerPaused = false
    }
}
