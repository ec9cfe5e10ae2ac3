package com.nortetec.zumbastudent.utils

import java.io.Serializable
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object VTMDate : Serializable {

    private const val YYYY_MM_DD = "yyyy-MM-dd"
    /**
     * 'Z' is a literal here, so formatting and parsing set the UTC time zone that it names.
     */
    private const val YYYY_MM_DD_T_HH_MM_SS_Z = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    private const val HH_MM_A = "hh:mm a"
    private const val HH_MM_SS_SSS = "HH:mm:ss.SSS"

    /**
     * A fixed locale keeps digits and symbols the same whatever the device locale.
     */
    private val DateLocale = Locale.US

    /**
     * @param date date whose day is taken
     * @param time time to be bound with the date
     * @return Return new Date that based on date but include the hour and minute of time
     */
    fun getDateFrom(date: Date?, time: Date?): Date? {
        // If either argument is null, the result is null.
        return if (date == null || time == null) {
            null
        } else {
            val lCal = Calendar.getInstance()
            lCal.time = time

            val lCal2 = Calendar.getInstance()
            lCal2.time = date

            // The day comes from date and the hour and minute from time. Seconds and milliseconds
            // are zeroed, so the result falls on a whole minute.
            lCal2.set(Calendar.HOUR_OF_DAY, lCal.get(Calendar.HOUR_OF_DAY))
            lCal2.set(Calendar.MINUTE, lCal.get(Calendar.MINUTE))
            lCal2.set(Calendar.SECOND, 0)
            lCal2.set(Calendar.MILLISECOND, 0)

            lCal2.time
        }
    }

    fun getDateFormatString(date: Date?, format: String): String {
        return if (date == null) {
            ""
        } else {
            // A new SimpleDateFormat is made on each call because the class is not thread-safe.
            val lSimpleDateFormat = SimpleDateFormat(format, DateLocale)
            var lResult: String
            // Any failure while formatting gives an empty string instead of throwing.
            try {
                lResult = lSimpleDateFormat.format(date)
            } catch (pE: Exception) {
                lResult = ""
                pE.printStackTrace()
            }

            lResult
        }
    }

    /**
     * Convert date to String in format "yyyy-MM-dd".
     */
    fun formatDate(date: Date?): String {
        return if (date == null) {
            ""
        } else {
            // "yyyy-MM-dd"
            val lSimpleDateFormat = SimpleDateFormat(YYYY_MM_DD, DateLocale)
            lSimpleDateFormat.format(date)
        }
    }

    fun formatClassicDate(date: Date?): String {
        return if (date == null) {
            ""
        } else {
            // "yyyy-MM-dd'T'HH:mm:ss'Z'"
            val lSimpleDateFormat = SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS_Z, DateLocale)
            lSimpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            lSimpleDateFormat.format(date)
        }
    }

    fun formatDate(date: Date?, format: String): String {
        return if (date == null) {
            ""
        } else {
            val lSimpleDateFormat = SimpleDateFormat(format, DateLocale)
            lSimpleDateFormat.format(date)
        }
    }

    fun parseClassicDate(date: String?): Date? {
        // Null or unparseable input returns null.
        try {
            val lSimpleDateFormat = SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS_Z, DateLocale)
            lSimpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return if (date != null) {
                lSimpleDateFormat.parse(date)
            } else null
        } catch (pE: Exception) {
            pE.printStackTrace()
        }

        return null
    }

    /**
     * @param date Time we wanna format to String
     * @return Time in "hh:mm a"
     */
    fun timeHHMMFormat(date: Date?): String {
        return if (date == null) {
            ""
        } else {
            // "hh:mm a"
            val lSimpleDateFormat = SimpleDateFormat(HH_MM_A, DateLocale)
            val symbols = DateFormatSymbols()
            lSimpleDateFormat.dateFormatSymbols = symbols

            lSimpleDateFormat.format(date)
        }
    }


    /**
     * All time are set 00:00:00:000
     */
    fun getDayStart(date: Date?): Date? {
        return if (date == null) {
            null
        } else {
            val lCalendar = getDayStartCalendar(date)
            lCalendar?.time
        }
    }

    /**
     * All time are set 00:00:00:000
     */
    private fun getDayStartCalendar(nDate: Date?): Calendar? {
        return if (nDate == null) {
            null
        } else {
            val lDateRes = Calendar.getInstance()
            lDateRes.time = nDate
            // Midnight is taken in the default time zone.
            lDateRes[Calendar.HOUR_OF_DAY] = 0
            lDateRes[Calendar.MINUTE] = 0
            lDateRes[Calendar.SECOND] = 0
            lDateRes[Calendar.MILLISECOND] = 0

            lDateRes
        }
    }

    /**
     * add amount into date corresponding with the calendar field.
     */
    fun addtoDate(date: Date, field: Int, amount: Int): Date {
        val lCalendar = Calendar.getInstance()
        lCalendar.time = date
        // Calendar.add carries into larger fields, so adding 1 DAY to January 31 gives February 1.
        lCalendar.add(field, amount)
        return lCalendar.time
    }

    /* If the time in d1 will be before the time on d2 then return true */
    fun timeIsBefore(d1: Date, d2: Date): Boolean {
        val lSimpleDateFormat = SimpleDateFormat(HH_MM_SS_SSS, DateLocale)

        val s1 = lSimpleDateFormat.format(d1)
        val s2 = lSimpleDateFormat.format(d2)

        // Zero-padded 24-hour fields make string order match time order, for example
        // "09:05:00.000" sorts before "13:00:00.000". The day part of both dates is ignored.
        return s1.compareTo(s2) < 0
    }

    /*====================================== Duration and Time ======================================*/
    /**
     * Convert integer duration (second) to string format (minute : second), e.g. 120 second = "02 : 00"
     * @param seconds duration in second
     * @return duration in string format "mm : ss". e.g. "02 : 00"
     */
    fun getDurationString(seconds: Int): String {
        // The seconds % 3600 step drops whole hours, so 3725 seconds gives minute 2 and second 5,
        // shown as "02 : 05".
        val lMinute = seconds % 3600 / 60

        val lSecond = seconds % 60

        return twoDigitString(lMinute) + " : " + twoDigitString(lSecond)
    }

    /**
     * Zero and negative values both give "00", so negative durations show as "00 : 00".
     */
    private fun twoDigitString(nData: Int): String {
        return if (nData <= 0) {
            "00"
        } else if (nData < 10) {
            "0$nData"
        } else {
            nData.toString()
        }
    }

}
