/*
 * Shows the locked song list for the class type passed in the starting intent and lets the user
 * unlock it with a code typed through an input mask. Every mask change, keyboard hide and
 * configuration change recomputes the unlock button's background from the length of the entered
 * text. onClick sends the code to the server or opens an email draft for a lost code. A reply
 * holding "upc_code" is parsed into UpcCode, and its class type opens SongsActivity; server errors
 * become messages, and a 401 logs the user out.
 */
package com.nortetec.zumbastudent.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.activity.helper.BaseSongActivityHelper
import com.nortetec.zumbastudent.activity.helper.FindClassHelper
import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.logic.UpcCode
import com.nortetec.zumbastudent.manager.NetworkManager
import com.nortetec.zumbastudent.manager.WrapperManager
import com.nortetec.zumbastudent.service.ClassesService
import com.nortetec.zumbastudent.service.ServiceResponse
import com.nortetec.zumbastudent.utils.Utils
import com.nortetec.zumbastudent.utils.isNullOrWhiteSpace
import com.nortetec.zumbastudent.utils.setBackground
import com.redmadrobot.inputmask.MaskedTextChangedListener
import com.redmadrobot.inputmask.helper.AffinityCalculationStrategy
import org.json.JSONObject

class LockSongsActivity: BaseActivity(), View.OnClickListener {
    /**
     * Filled from the intent in init; its name goes into the header text and the email body.
     */
    private lateinit var musicInfo: ClassTypeInfo
    private lateinit var unlockBtn: Button
    private lateinit var maskedListener: MaskedTextChangedListener
    private lateinit var codeEditText: EditText
    /**
     * Created with the activity itself as its argument, when the activity object is constructed.
     */
    private val classesService: ClassesService = ClassesService(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lock_songs)
        init()
    }

    /**
     * super is not called. CLEAR_TOP brings back a MusicActivity already in the task and finishes
     * every activity above it, this one included.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MusicActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun init() {
        // The !! throws if the activity is started without a MUSIC_KEY extra, so every caller must
        // supply one.
        musicInfo = intent.getParcelableExtra(MUSIC_KEY)!!
        initUI()
    }

    private fun initUI() {
        BaseSongActivityHelper.initClassInfo(this, musicInfo, false)
        FindClassHelper.initFindClassBtn(this)
        initUIText()
        // unlockBtn must be assigned before initEditTextMask and updateBtnState run, because
        // updateBtnState sets its background.
        unlockBtn = findViewById(R.id.unlock)
        unlockBtn.setOnClickListener(this)
        val imgView = findViewById<ImageView>(R.id.lock_image)
        imgView.visibility = View.VISIBLE
        findViewById<View>(R.id.signUp).setOnClickListener(this)
        initEditTextMask()
        setKeyBoardOpenListener(R.id.layout_container)
        updateBtnState()
    }

    private fun initEditTextMask() {
        codeEditText = findViewById(R.id.code)

        maskedListener = MaskedTextChangedListener.installOn(
                codeEditText,
                getString(R.string.code_input_mask_primary),
                listOf(getString(R.string.code_input_mask_alternative)),
                AffinityCalculationStrategy.CAPACITY,
                object : MaskedTextChangedListener.ValueListener {
                    override fun onTextChanged(
                            maskFilled: Boolean,
                            extractedValue: String,
                            formattedValue: String
                    ) {
                        updateBtnState()
                    }
                }
        )
        // Gives focus to the container so the code field is not focused when the screen opens.
        findViewById<View>(R.id.layout_container).requestFocus()
    }

    private fun updateBtnState() {
        val codeStr = Utils.replaceNull(codeEditText.text.toString())
        // The button looks enabled for lengths from acceptableTextLength up to totalTextLength +
        // 1, inclusive. For example, with 8 and 10 those lengths would be 8 to 11. Only the
        // background changes, so taps still reach onClick.
        val drawableResource = if (codeStr.length in maskedListener.acceptableTextLength()..(maskedListener.totalTextLength() + 1))
            R.drawable.login_rounded_btn
        else
            R.drawable.rounded_btn_disabled
        setBackground(unlockBtn, drawableResource)
    }

    override fun onKeyBoardHideListener() {
        super.onKeyBoardHideListener()
        updateBtnState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateBtnState()
    }

    private fun initUIText() {
        findViewById<TextView>(R.id.headerTitle).setText(R.string.locked_songs_list)

        val content = findViewById<TextView>(R.id.content)
        val contentStr = content.text.toString()

        // The layout's own text is the format template, and the class name is substituted into it.
        val result = String.format(contentStr, musicInfo.name)
        content.text = result
    }

    private fun unLock() {
        // When offline, the method returns without any message.
        if (!NetworkManager.isConnected(this)) {
            return
        }
        val upcCode = codeEditText.text.toString()
        // A false return from upcCodeActivate shows the "can't receive data" message. Replies are
        // handled in the callback.
        if (!classesService.upcCodeActivate(
                upcCode,
                preferencesManager.currentLanguageOrDefault, { response ->
            if (response is ServiceResponse.Success) {
                val json = response.result
                try {
                    // The whole reply is parsed into UpcCode. A parse failure is logged and yields
                    // null.
                    if (json.has("upc_code")) {
                        val upcCodeObj: UpcCode? = try {
                            WrapperManager.moshi.adapter(UpcCode::class.java)?.fromJson(json.toString())
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        // A missing model throws here and ends up in the server error below
                        val intent = Intent(this@LockSongsActivity, SongsActivity::class.java)
                        intent.putExtra(MUSIC_KEY, upcCodeObj!!.classType as Parcelable)
                        startActivity(intent)
                    } else if (json.has("error")) {
                        val error = json.getString("error")
                        if (error.isNullOrWhiteSpace()) {
                            showServerError()
                        } else {
                            showMessage(error)
                        }
                    }
                } catch (e: Exception) {
                    showServerError()
                }
            } else if (response is ServiceResponse.Error) {
                // On 401, the user is logged out and the return skips the error message.
                if (response.statusCode == 401) {
                    showUnauthorizedErrorAndLogout()
                    return@upcCodeActivate
                }
                // A blank error from the server falls back to the generic server error. Otherwise
                // the server's text is shown.
                val error = response.info.error
                if (error.isNullOrWhiteSpace()) {
                    showServerError()
                } else {
                    showMessage(error!!)
                }
            }
        })) {
            showMessage(getString(R.string.can_t_recieve_data_from_server))
        }
    }

    private fun signUp() {
        val emailSubject = getString(R.string.lost_code_email_subject)
        val message = getString(R.string.lost_code_email_message)
        // The class name is substituted into the localized message template.
        val emailMessage = String.format(message, musicInfo.name)
        Utils.openMailApp(this, "support@kids-music.example", emailSubject, emailMessage)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.signUp -> {
                signUp()
            }
            R.id.unlock -> {
                val code = codeEditText.text.toString()
                // A blank code is ignored here. Length against the mask is not checked, so a
                // partial code is still sent.
                if (!code.isNullOrWhiteSpace())
                    unLock()
            }
        }
    }
}
