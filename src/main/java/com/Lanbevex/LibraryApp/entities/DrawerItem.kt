/*
 * Pairs a drawer entry's display name with its image resource id.
 */
package com.Lanbevex.LibraryApp.entities

class DrawerItem(var itemName: String, var imgResID: Int)
