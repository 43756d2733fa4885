/*
 * Gathers shared string keys, action names, preference suffixes, numeric sizes and auth endpoint
 * settings in one object, and @JvmField exposes each val as a plain static field so Java callers
 * read it without a getter.
 */
package com.Lanbevex.LibraryApp.utils

object Constants {
    @JvmField
    val TIMER_FILTER = "com.axiell.biblio.services.filter.updatetimer"
    @JvmField
    val PLAYER_PLAYED = "PLAYER_PLAYED"
    @JvmField
    val PLAYER_PAUSED = "PLAYER_PAUSED"
    @JvmField
    val BUFFERING = "BUFFERING"
    @JvmField
    val PLAYER_STATUS = "PLAYER_STATUS"
    @JvmField
    val CHUNK_SIZE: Int = 10
    @JvmField
    val MY_LOANS_UI_UPDATE = "com.axiell.biblio.services.myloans.updateui"
    @JvmField
    val MILLI_SECONDS: Int = 1000
    @JvmField
    val UPDATE_UI = "UPDATE_UI"
    @JvmField
    val UPDATE_PLAYER_UI = "com.axiell.biblio.services.action.updatePlayerUI"
    /**
     * 1024 * 1024 is 1,048,576 bytes, and Utils divides free bytes by this value to report
     * megabytes.
     */
    @JvmField
    val MEGABYTE = 1024 * 1024
    @JvmField
    val PLAYER_STARTED = "STARTED"
    @JvmField
    val PLAYER_STOPPED_NEW = "STOPPED"
    @JvmField
    val BORAS_LIB_REF = "2145"
    @JvmField
    val HELMET_LIB_REF = "2726"

    /**
     * The ACTION_ values differ from their constant names (ACTION_INIT holds
     * ACTION_INIT_DOWNLOADER_SERVICE, for instance), so code that matches incoming strings must
     * compare against the value, not the name.
     */
    @JvmField
    val ACTION_INIT = "ACTION_INIT_DOWNLOADER_SERVICE"
    @JvmField
    val ACTION_PAUSE_DOWNLOAD = "ACTION_PAUSE_DOWNLOAD"
    @JvmField
    val ACTION_DOWNLOAD = "ACTION_ADD_DOWNLOAD"
    @JvmField
    val ACTION_CLEAR_EXPIRED_LOANS = "ACTION_CLEAR_EXPIRED_LOANS"
    @JvmField
    val ACTION_REMOVE = "ACTION_REMOVE_DOWNLOAD"
    @JvmField
    val SEEK_PLAYER = "com.axiell.biblio.services.action.seekplayer"
    @JvmField
    val STOP_PLAYER = "com.axiell.biblio.services.action.stopplayer"
    @JvmField
    val bookSuffix = "bookmarkPref"
    @JvmField
    val bookmarkSuffix = "bookmarkOtherspref"
    @JvmField
    val gdprSuffix = "GDPRPref"
    @JvmField
    val prefsSuffix = "SettingsPref"
    @JvmField
    val loadSearchWithAuthor = "search_author"
    @JvmField
    val loanImgsDir = "myloansimg"
    @JvmField
    val FOREGROUND_SERVICE = 101
    @JvmField
    val NOTIFY = "com.axiell.biblio.action.notify"
    @JvmField
    val ACTION_PLAY = "com.axiell.biblio.action.play"
    @JvmField
    val ACTION_PAUSE = "com.axiell.biblio.action.pause"
    /**
     * Sierra endpoints for patron validation and token retrieval, followed by a group of
     * authorize, redirect, token and userinfo settings for a second sign-in flow.
     */
    @JvmField
    val NewSierraAuthAuthorizeUrl = "https://ils.example/iii/sierra-api/v5/patrons/validate"
    @JvmField
    val sierraAuthAccessTokenUrl = "https://ils.example/iii/sierra-api/v5/token"
    @JvmField
    val samlAuthAuthorizeUrl = "https://idp.example/connect/authorize"
    @JvmField
    val samlAuthRedirectUrl = "https://portal.example/info/mobileapp"
    @JvmField
    val samlAuthAccessTokenUrl = "https://idp.example/connect/token"
    @JvmField
    val samlAuthAccessTokenInfoUrl = "https://idp.example/connect/userinfo"
    @JvmField
    val samlAuthClientId = "YOUR_CLIENT_ID"
    @JvmField
    val samlAuthClientSecret = "YOUR_CLIENT_SECRET"
    const val GDPR_VERSION = 20210224

}
