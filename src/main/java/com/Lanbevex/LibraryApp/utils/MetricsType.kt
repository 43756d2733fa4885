/*
 * Maps three metrics events to the integer codes 0, 1 and 2 in declaration order.
 */
package com.Lanbevex.LibraryApp.utils

enum class MetricsType(val metricsType: Int) {
    STARTED(0),
    LOGGEDIN(1),
    LOANCREATED(2)
}
