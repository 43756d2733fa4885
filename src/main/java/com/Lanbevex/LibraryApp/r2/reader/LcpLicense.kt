package com.Lanbevex.LibraryApp.r2.reader

/**
 * Location of the LCP license document inside the publication container.
 */
const val lcplFilePath = "META-INF/license.lcpl"
