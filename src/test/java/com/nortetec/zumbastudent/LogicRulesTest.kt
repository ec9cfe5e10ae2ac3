/*
 * Checks the pure logic under the menu and account screens with no UI. It covers language flags
 * and display names, how a server error body becomes a field-to-messages map and then a display
 * string, date merging, comparison, formatting and durations, and how stored preferences read
 * back. Each assertion calls a static helper or the PreferencesManager instance directly and
 * compares the result with fixed values.
 */
package com.nortetec.zumbastudent

import com.nortetec.zumbastudent.logic.BaseModel
import com.nortetec.zumbastudent.logic.Language
import com.nortetec.zumbastudent.manager.PreferencesManager
import com.nortetec.zumbastudent.utils.Utils
import com.nortetec.zumbastudent.utils.VTMDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * The rules the menu jobs rest on: language names and flags, server validation errors, dates and
 * the stored preferences.
 */
class LogicRulesTest : AppTestBase() {

    @Test
    fun languageFlagsAndFullNames() {
        assertEquals("\uD83C\uDDEC\uD83C\uDDE7", Language.fixedFlag("en"))
        assertEquals("\uD83C\uDDEA\uD83C\uDDF8", Language.fixedFlag("es"))
        // Only the shown two-letter codes get a flag: a code with a digit or with three letters
        // gives null.
        assertNull(Language.fixedFlag("e1"))
        assertNull(Language.fixedFlag("spa"))
        // With a code and no name, the full name is the flag, a space and the code.
        assertEquals("\uD83C\uDDEA\uD83C\uDDF8 es", Language.Info(code = "es").getFullName())
        assertEquals("Klingon", Language.Info(name = "Klingon").getFullName())
        // zh-TW gets no flag, so the name is used instead.
        assertEquals("Chinese", Language.Info(code = "zh-TW", name = "Chinese").getFullName())
        assertNull(Language.Info().getFullName())
    }

    @Test
    fun validationErrorsAndTheirText() {
        fun errors(json: String) = BaseModel.getErrors(JSONObject(json))
        // Each details field keeps all of its messages in order.
        val details = errors("""{"code":"validation_error","error":"Invalid","details":{"email":["taken","bad"]}}""")
        assertEquals(mapOf("email" to listOf("taken", "bad")), details)
        // Without details, or with empty details, the top-level error message goes under the key
        // "Error".
        assertEquals(mapOf("Error" to listOf("Invalid")), errors("""{"code":"validation_error","error":"Invalid"}"""))
        assertEquals(mapOf("Error" to listOf("Invalid")), errors("""{"code":"validation_error","error":"Invalid","details":{}}"""))
        // A details value that is not a list makes the whole result null, as does any code other
        // than validation_error.
        assertNull(errors("""{"code":"validation_error","error":"Invalid","details":{"email":"taken"}}"""))
        assertNull(errors("""{"code":"user_exists","error":"Taken"}"""))
        assertNull(BaseModel.getErrors(null))

        val text = BaseModel.convertErrorsToString(
            hashMapOf("email" to listOf("taken", "bad"), "password" to listOf("short"), "confirm" to emptyList()),
            hashMapOf("email" to "E-mail"))
        // The text starts with a newline and has one line per field. Only the first message is
        // shown, a label replaces the key where one is given, and fields with no messages are left
        // out; line order is not checked.
        assertTrue(text.startsWith("\n"))
        assertEquals(setOf("E-mail: taken", "password: short"), text.removePrefix("\n").split("\n").toSet())
        assertEquals("", BaseModel.convertErrorsToString(null, hashMapOf()))
    }

    @Test
    fun datesAndDurations() {
        val day = GregorianCalendar(2024, Calendar.MARCH, 5, 1, 2, 3).time
        val time = GregorianCalendar(1999, Calendar.JANUARY, 1, 13, 45, 59).time
        // Takes the date from the first argument and the hour and minute from the second, dropping
        // its seconds: 13:45:59 becomes 13:45:00.
        assertEquals(GregorianCalendar(2024, Calendar.MARCH, 5, 13, 45, 0).time, VTMDate.getDateFrom(day, time))
        assertNull(VTMDate.getDateFrom(null, time))
        // Only the time of day is compared: 01:02:03 comes before 13:45:59 even though the 2024
        // date is later than the 1999 one.
        assertTrue(VTMDate.timeIsBefore(day, time))
        assertFalse(VTMDate.timeIsBefore(time, day))

        assertEquals(day, VTMDate.parseClassicDate(VTMDate.formatClassicDate(day)))
        val zone = TimeZone.getDefault()
        try {
            // A non-UTC default zone checks that formatting and parsing still use UTC; the finally
            // block puts the zone back for later tests.
            TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"))
            assertEquals("1970-01-01T00:00:00Z", VTMDate.formatClassicDate(Date(0)))
            assertEquals(Date(0), VTMDate.parseClassicDate("1970-01-01T00:00:00Z"))
        } finally {
            TimeZone.setDefault(zone)
        }
        assertNull(VTMDate.parseClassicDate("2024-03-05"))
        assertNull(VTMDate.parseClassicDate(null))
        assertEquals("", VTMDate.formatClassicDate(null))

        // Minutes and seconds of the remainder after whole hours: 3725 s is 1 h 2 min 5 s, giving
        // 02 : 05.
        assertEquals("02 : 05", VTMDate.getDurationString(3725))
        assertEquals("10 : 09", VTMDate.getDurationString(609))
        // Negative input is clamped to zero.
        assertEquals("00 : 00", VTMDate.getDurationString(-5))
    }

    @Test
    fun storedPreferences() {
        val prefs = PreferencesManager.instance!!
        // A negative id reads back as null, while 0 is kept.
        prefs.userId = -3
        assertNull(prefs.userId)
        prefs.userId = 0
        assertEquals(0L, prefs.userId)
        prefs.userId = null
        assertNull(prefs.userId)

        // A blank key does not count as signed in.
        prefs.apiKey = "  "
        assertFalse(prefs.isLogged)
        prefs.apiKey = "key"
        assertTrue(prefs.isLogged)
        prefs.removeApiKey()
        assertFalse(prefs.isLogged)

        prefs.currentLanguage = null
        // A null language falls back to "en".
        assertEquals("en", prefs.currentLanguageOrDefault)

        val languages = listOf(Language.Info("en", "English", 1.5), Language.Info("xx"))
        prefs.languages = languages
        assertEquals(languages, prefs.languages)
        prefs.languagesLastUpdate = mapOf("en" to 1.5, "es" to 2.0)
        assertEquals(mapOf("en" to 1.5, "es" to 2.0), prefs.languagesLastUpdate)
        // Setting null clears the stored map, so it reads back as null.
        prefs.languagesLastUpdate = null
        assertNull(prefs.languagesLastUpdate)
    }

    @Test
    fun downloadFileNamesAreWholeMd5Digests() {
        // The expected value is the full 32-character lowercase hex digest, so trimmed or
        // uppercase output would not match.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5(""))
    }
}
