/*
 * Holds process-wide mutable flags as companion-object fields; all start false except
 * isMyLoansDirty, which starts true.
 */
package com.Lanbevex.LibraryApp.utils

class AppStatus {
    companion object {
        var isPlayerForeGround:Boolean = false
        var isEBookLoaderAlive:Boolean = false
        var isMyLoansAttached:Boolean = false
        var isPlayerStarted:Boolean = false
        var isMyLoansForeGround:Boolean = false
        var isMyLoansDirty = true
    }
}
