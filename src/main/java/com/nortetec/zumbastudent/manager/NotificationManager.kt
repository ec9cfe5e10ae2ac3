package com.nortetec.zumbastudent.manager

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.util.Patterns
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.Toast
import cn.pedant.SweetAlert.SweetAlertDialog
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.service.IObjectCallback
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * The app's dialogs and toasts. Each activity has at most one current dialog: showing another
 * dismisses it first.
 */
object NotificationManager {
    /**
     * Weak both ways, so neither a finished activity nor a dismissed dialog is kept.
     */
    private val dialogs = WeakHashMap<Activity, WeakReference<SweetAlertDialog>>()

    private fun current(activity: Activity): SweetAlertDialog? =
        dialogs[activity]?.get()?.takeIf { it.isShowing }

    /**
     * Replaces the activity's current dialog; a finishing activity shows nothing.
     */
    private fun show(activity: Activity, dialog: SweetAlertDialog): SweetAlertDialog {
        hide(activity)
        if (!activity.isFinishing) {
            dialogs[activity] = WeakReference(dialog)
            dialog.show()
        }
        return dialog
    }

    private fun message(activity: Activity, title: String, message: String) =
        SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE).setTitleText(title).setContentText(message)

    /**
     * The current progress dialog, or a new one; it is cancelable only with a cancel listener.
     */
    private fun progress(activity: Activity, cancelListener: DialogInterface.OnCancelListener?): SweetAlertDialog {
        val dialog = current(activity)?.takeIf { it.alertType == SweetAlertDialog.PROGRESS_TYPE }
            ?: show(activity, SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE))
        dialog.setCancelable(cancelListener != null)
        dialog.setOnCancelListener(cancelListener)
        return dialog
    }

    fun showMessage(activity: Activity, message: String) {
        show(activity, message(activity, activity.getString(R.string.notification), message))
    }

    /**
     * The intent is started when the message is confirmed; the message cannot be cancelled.
     */
    fun showMessage(activity: Activity, message: String, intent: Intent) {
        val dialog = message(activity, activity.getString(R.string.notification), message)
            .setConfirmClickListener {
                it.dismiss()
                activity.startActivity(intent)
            }
        dialog.setCancelable(false)
        show(activity, dialog)
    }

    /**
     * The dialog is dismissed before the listener runs.
     */
    fun showMessage(activity: Activity, title: String, message: String, listener: SweetAlertDialog.OnSweetClickListener) {
        show(activity, message(activity, title, message).setConfirmClickListener {
            it.dismiss()
            listener.onClick(it)
        })
    }

    fun showProgress(activity: Activity) {
        progress(activity, null)
    }

    /**
     * Cancelling the progress dialog calls the listener.
     */
    fun showProgress(activity: Activity, cancelListener: DialogInterface.OnCancelListener) {
        progress(activity, cancelListener)
    }

    /**
     * A progress dialog titled with the message; the listener runs however it is closed.
     */
    fun showLoading(activity: Activity, message: String, dismissListener: DialogInterface.OnDismissListener) {
        val dialog = SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE).setTitleText(message)
        dialog.setOnDismissListener(dismissListener)
        show(activity, dialog)
    }

    /**
     * Titles the current progress dialog, showing one if there is none.
     */
    fun updateNotificationTitle(activity: Activity, message: String) {
        val dialog = current(activity)?.takeIf { it.alertType == SweetAlertDialog.PROGRESS_TYPE }
            ?: progress(activity, null)
        dialog.setTitleText(message)
    }

    fun hide(activity: Activity) {
        try {
            dialogs.remove(activity)?.get()?.dismiss()
        } catch (e: IllegalArgumentException) {
            // The activity's window is already gone.
            e.printStackTrace()
        }
    }

    fun showNoConnectionMessage(activity: Activity) {
        showMessage(activity, activity.getString(R.string.your_device_appears_to_be_disconnected_from_the_internet))
    }

    fun showNoConnectionToast(activity: Activity) {
        Toast.makeText(
            activity,
            activity.getString(R.string.your_device_appears_to_be_disconnected_from_the_internet),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Inflates layoutRes, whose e-mail field is R.id.username, and hands the typed e-mail to the
     * callback once it is valid.
     */
    fun showInputDialog(activity: Activity, title: String, layoutRes: Int, callback: IObjectCallback) {
        val view = LayoutInflater.from(activity).inflate(layoutRes, null)
        val emailView = view.findViewById<EditText>(R.id.username)
        val dialog = SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE).setTitleText(title).setCustomView(view)
            .setConfirmClickListener {
                val email = emailView.text.toString().trim()
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    it.dismiss()
                    callback.callback(email)
                } else {
                    emailView.error = activity.getString(R.string.incorrect_email)
                }
            }
        show(activity, dialog)
    }
}
