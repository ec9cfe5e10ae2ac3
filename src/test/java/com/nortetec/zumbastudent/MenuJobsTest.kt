/*
 * Drives MenuActivity and RegistrationActivity under Robolectric against the test server from
 * AppTestBase, checking the menu at start, language choice, browser links, log out and
 * SessionVolumeAdapter. Each test first calls signedOut so the preferences it relies on are set
 * explicitly, then launches the menu with launchMenu. Loads that run in the background are awaited
 * with idleUntil before anything is asserted. The language test keeps the ActivityController so it
 * can see the screen being replaced.
 */
package com.nortetec.zumbastudent

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.nortetec.zumbastudent.AccountUi.messageText
import com.nortetec.zumbastudent.activity.MenuActivity
import com.nortetec.zumbastudent.activity.RegistrationActivity
import com.nortetec.zumbastudent.adapter.SessionVolumeAdapter
import com.nortetec.zumbastudent.logic.Language
import com.nortetec.zumbastudent.logic.dbservice.DBEntityService
import com.nortetec.zumbastudent.manager.PreferencesManager
import com.nortetec.zumbastudent.service.ClassesService
import com.nortetec.zumbastudent.service.LoginService
import com.nortetec.zumbastudent.service.ServiceResponse
import com.nortetec.zumbastudent.utils.Constants
import io.github.inflationx.calligraphy3.TypefaceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The jobs started from the menu: app start, languages, browser links, log out, and the
 * session-volume spinner.
 */
class MenuJobsTest : AppTestBase() {

    /**
     * A getter, so each use reads the PreferencesManager singleton anew; the !! throws if it has
     * not been created.
     */
    private val prefs get() = PreferencesManager.instance!!

    /**
     * A returning user, signed out, with both languages cached and the English strings current.
     */
    private fun signedOut(language: String = "en") = prefs.apply {
        // With no API key the menu treats the user as signed out.
        removeApiKey()
        currentLanguage = language
        languages = listOf(Language.Info("en", "English", 1764547200.0), Language.Info("es", "Español"))
        // Only "en" has a last-update entry, so English strings count as current and any other
        // language's strings do not.
        languagesLastUpdate = mapOf("en" to 1764547200.0)
    }

    /**
     * setup() runs the activity through create, start and resume; the controller is returned so
     * tests can pause, resume or see recreation.
     */
    private fun launchMenu() = Robolectric.buildActivity(MenuActivity::class.java).setup()

    @Test
    fun appStartShowsMenuWithFontAndReadyDatabase() {
        signedOut()
        val menu = launchMenu().get()
        // A count of zero on a fresh install shows the class table could be queried at start.
        assertEquals(0, DBEntityService.instance!!.getClassesCount())
        val music = menu.findViewById<Button>(R.id.music_btn)
        assertEquals("Music", music.text.toString())
        // The font is compared with the one TypefaceUtils loads from the same asset path.
        assertEquals(TypefaceUtils.load(menu.assets, "fonts/AvenirNext-Medium.ttf"), music.typeface)
        // Hidden because signedOut removed the API key.
        assertEquals(View.INVISIBLE, menu.findViewById<View>(R.id.logout).visibility)
    }

    @Test
    fun languageSpinnerListsServerLanguagesAndChoiceRecreatesInIt() {
        signedOut()
        prefs.languages = prefs.languages!!.take(1) // Spanish not yet known on the device
        // Gives the server a Spanish "shop" string; seeing it on the recreated screen later proves
        // the Spanish strings were downloaded.
        server.setString("es", "shop", "Tienda")
        val controller = launchMenu()
        val first = controller.get()
        val spinner = first.findViewById<Spinner>(R.id.language_spinner)
        // Waits for two things: the spinner shows both server languages, and a last-update entry
        // was stored for the second one.
        assertTrue(idleUntil { spinner.adapter?.count == 2 && prefs.languagesLastUpdate!!.size == 2 })
        assertEquals(listOf("\uD83C\uDDEC\uD83C\uDDE7 English", "\uD83C\uDDEA\uD83C\uDDF8 Español"),
            (0 until 2).map { spinner.adapter.getItem(it) })
        // Only Spanish strings are requested; English already has a last-update entry from
        // signedOut.
        assertEquals(listOf("GET /api/v1/languages/strings?language=es"), server.requests.filter { "strings" in it })
        // The current language, English, is preselected.
        assertEquals(0, spinner.selectedItemPosition)

        // Passing false selects without animation; the selection listener still fires.
        spinner.setSelection(1, false)
        // The controller's activity changes once the menu is recreated in the new language.
        assertTrue(idleUntil { controller.get() !== first })
        assertEquals("es", prefs.currentLanguage)
        assertEquals("Tienda", controller.get().findViewById<Button>(R.id.shop_btn).text.toString())
    }

    @Test
    fun shopFindClassAndPrivacyPolicyOpenTheBrowser() {
        // Spanish as current language, so each URL carries the /es/ segment.
        signedOut("es")
        val menu = launchMenu().get()
        menu.findViewById<View>(R.id.shop_btn).performClick()
        // nextStartedActivity takes the recorded intent off the queue, so the next call returns
        // the following one.
        val shop = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shop.action)
        assertEquals("${Constants.BASE_HOST}/es/shop", shop.dataString)
        menu.findViewById<View>(R.id.find_class_btn).performClick()
        assertEquals("${Constants.BASE_HOST}/es/classes", shadowOf(menu).nextStartedActivity.dataString)

        // The privacy link lives on the registration screen, built on its own; it uses the same
        // current language.
        val registration = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        registration.findViewById<View>(R.id.privacy_policy).performClick()
        val privacy = shadowOf(registration).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("${Constants.BASE_HOST}/es/privacy-policy", privacy.dataString)
    }

    @Test
    fun logoutDropsTheKeyOnServerAndDevice() {
        signedOut()
        val controller = launchMenu()
        val menu = controller.get()
        // The callback stores the key as the app does after a successful login.
        LoginService(menu).login("ana@example.com", "salsa123", "en") {
            prefs.apiKey = (it as ServiceResponse.Success).result.getString("api_key")
        }
        assertTrue(idleUntil { prefs.isLogged })
        // The server holds exactly this one key for the account.
        assertEquals(listOf(prefs.apiKey), server.apiKeysOf("ana@example.com"))
        // Pausing and resuming lets the menu re-read the signed-in state; the logout button is
        // then expected visible.
        controller.pause().resume()
        val logout = menu.findViewById<View>(R.id.logout)
        assertEquals(View.VISIBLE, logout.visibility)

        logout.performClick()
        // The sign-out message shows once the server call finished.
        assertTrue(idleUntil { messageText() == "You have successfully signed out" })
        // The key is gone on the server and, below, on the device.
        assertEquals(emptyList<String>(), server.apiKeysOf("ana@example.com"))
        assertNull(prefs.apiKey)
        assertEquals(View.INVISIBLE, logout.visibility)
    }

    @Test
    fun sessionVolumeSpinnerListsClassesAndShowsThePick() {
        signedOut()
        // No screen uses the adapter yet, so it gets a spinner and a text field on the menu
        val menu = launchMenu().get()
        val spinner = Spinner(menu)
        val text = TextView(menu)
        menu.findViewById<ViewGroup>(android.R.id.content).addView(spinner)
        // The adapter loads classes through ClassesService and fills the spinner and text field
        // itself.
        val volumes = SessionVolumeAdapter(menu, ClassesService(menu), spinner, text)
        // Four classes come from the server.
        assertTrue(idleUntil { spinner.adapter?.count == 4 })
        assertEquals("Reggaeton Moves", (spinner.adapter.getDropDownView(3, null, spinner) as TextView).text)
        // The text stays empty until a class is picked.
        assertEquals("", text.text.toString())

        spinner.setSelection(2, false)
        assertTrue(idleUntil { text.text.toString() == "Cumbia Kids" })
        // Position 2 is the class with id 3, and selectedValue follows the pick.
        assertEquals(3L, volumes.selectedValue.id)
    }
}
