/*
 * Small conversions for playback: milliseconds to clock text, a position to a played percentage,
 * and date strings to and from Date objects in two fixed patterns.
 */
package com.Lanbevex.LibraryApp.Helpers

import timber.log.Timber
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class PlayerHelper {

    /**
     * Each field is the total in that unit minus the whole larger units, so 3,723,000 ms gives
     * "01:02:03", or "01:02" when showSeconds is false.
     */
    fun convertToTime(milliUnit: Long, showSeconds: Boolean): String {
        return if (showSeconds) {
            String.format(
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(milliUnit),
                TimeUnit.MILLISECONDS.toMinutes(milliUnit) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliUnit)),
                TimeUnit.MILLISECONDS.toSeconds(milliUnit) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(milliUnit)
                )
            )
        } else {
            String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(milliUnit),
                TimeUnit.MILLISECONDS.toMinutes(milliUnit) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliUnit))
            )
        }
    }

    fun calculatePlayedPercentage(pos: Double, duration: Double): Int {
        // Values under 1 are raised to 1, and toInt truncates: a position of 2 out of 600 reports
        // 1, while 30 out of 600 reports 5.
        var percentage = pos / duration * 100
        if (percentage < 1.0) percentage = 1.0

        Timber.d("$percentage---------- Position i percentage")

        return percentage.toInt()

    }

    fun convertDateFromString(date: String?): Date? {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        var newDate: Date? = null
        try {
             // A null date throws here rather than returning null; only a ParseException is
             // caught, and it leaves the result null.
             newDate = dateFormat.parse(date!!)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return newDate
    }

    fun convertHourFromString(date: String?): Date? {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm")
        var newDate: Date? = null
        try {
            newDate = dateFormat.parse(date!!)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return newDate
    }

    /**
     * Uses the same pattern as convertHourFromString, so its output parses back there to minute
     * precision.
     */
    fun getDateAsString(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm")
        val currentDate = Date()
        return dateFormat.format(currentDate)
    }

    fun isValidPostition(pos: Long): Boolean {
        return (pos >= 0.0)
    }

}
