/*
 * Shows the main menu, routes its buttons to the music, TV show, shop and find-class screens, and
 * logs the user out. Online, each button opens its target directly. Offline, only the music button
 * can go on, and only for a logged-in user with stored classes. The logout button's visibility
 * follows the login state on every resume and after a logout reply.
 */
package com.nortetec.zumbastudent.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.activity.helper.FindClassHelper
import com.nortetec.zumbastudent.manager.IntentHandler
import com.nortetec.zumbastudent.manager.NetworkManager
import com.nortetec.zumbastudent.manager.NotificationManager
import com.nortetec.zumbastudent.service.LoginService
import com.nortetec.zumbastudent.utils.Constants

class MenuActivity : BaseActivity(), View.OnClickListener {

    private val loginService: LoginService = LoginService(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.menu)
            // When this activity is not its task's root it finishes without wiring the buttons.
            // Any error during setup is swallowed.
            if (!isTaskRoot) {
                finish()
                return;
            }
            init()
        } catch (ignored: Throwable) {
        }
    }

    override fun onResume() {
        super.onResume()
        updateLogOutVisibleState()
        setupLanguagesSpinner(findViewById(R.id.language_spinner))
    }

    /**
     * Sends the user to the home screen without calling super, so this activity is not finished.
     */
    override fun onBackPressed() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain);
    }

    /**
     * Inside with(v), id is the clicked view's id, so the when branches on which button was
     * pressed.
     */
    override fun onClick(v: View) = with(v) {
        if (NetworkManager.hasConnection(this@MenuActivity)) {
            when (id) {
                R.id.music_btn -> {
                    startActivity(Intent(this@MenuActivity, MusicActivity::class.java))
                }

                R.id.tv_show_btn -> {
                    startActivity(Intent(this@MenuActivity, TVShowActivity::class.java))
                }

                R.id.shop_btn -> {
                    // Playback is paused before the browser opens, and the find-class button does
                    // the same.
                    SongsActivity.sendCommand(this@MenuActivity, IntentHandler.Command.PAUSE)
                    Constants.AppEndpoint.SHOP.openBrowser(this@MenuActivity)
                }

                R.id.find_class_btn -> {
                    SongsActivity.sendCommand(this@MenuActivity, IntentHandler.Command.PAUSE)
                    FindClassHelper.openFindClassUrl(this@MenuActivity)
                }

                R.id.logout -> {
                    logout()
                }

                else -> {
                }
            }
        } else {
            // Offline, music opens only for a logged-in user with at least one stored class. A
            // zero count shows the disconnected message, and every other button shows the
            // no-connection message.
            if (id == R.id.music_btn) {
                if (!preferencesManager.isLogged) {
                    NotificationManager.showMessage(
                        this@MenuActivity,
                        getString(R.string.you_are_not_authorized)
                    )
                } else if (dbEntityService.getClassesCount() == 0) {
                    NotificationManager.showMessage(
                        this@MenuActivity,
                        getString(R.string.your_device_appears_to_be_disconnected_from_the_internet)
                    )
                } else {
                    startActivity(Intent(this@MenuActivity, MusicActivity::class.java))
                }
            } else {
                NotificationManager.showNoConnectionMessage(this@MenuActivity)
            }

        }
    }

    private fun init() {
        listOf(
            R.id.music_btn,
            R.id.tv_show_btn,
            R.id.shop_btn,
            R.id.find_class_btn,
            R.id.logout
        ).forEach {
            findViewById<View>(it).setOnClickListener(this)
        }
    }


    /**
     * INVISIBLE hides the button but keeps its layout space. The ?. skips the update when the view
     * is absent.
     */
    fun updateLogOutVisibleState() {
        findViewById<View>(R.id.logout)?.visibility =
                if (preferencesManager.isLogged) View.VISIBLE else View.INVISIBLE
    }

    private fun logout() {
        // Playback stops even without a connection, but the API key is removed only after the
        // server answers.
        SongsActivity.sendCommand(this, IntentHandler.Command.STOP);
        if (NetworkManager.isConnected(this)) {
            if (!loginService.logout(
                    preferencesManager.currentLanguageOrDefault,
                    onResponse = {
                        try {
                            // Posts the key removal, the message and the button update to the UI
                            // thread, where view changes must run.
                            runOnUiThread {
                                preferencesManager.removeApiKey()
                                showMessage(getString(R.string.you_have_successfully_signed_out))
                                updateLogOutVisibleState()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    })
            ) {
                showMessage(getString(R.string.can_t_recieve_data_from_server))
            }
        }
    }
}
