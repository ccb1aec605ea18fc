/*
 * Shortcuts for showing UI. Each toast helper shows a short toast and returns it. showAlert builds
 * and shows an AlertDialog in the loading_dialog style, with the caller's positive button and a
 * cancel button that only dismisses. showProgressBar shows a dialog with the loading layout.
 * Dialogs are shown at once and returned, so the caller must keep them to dismiss later.
 */
package com.calteren.app.util

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.calteren.app.R

/**短吐司*/
fun Fragment.showToast(content: CharSequence): Toast {
    return Toast.makeText(activity, content, Toast.LENGTH_SHORT).apply { show() }
}
/**短吐司*/
fun Context.showToast(content: CharSequence): Toast {
    return Toast.makeText(this, content, Toast.LENGTH_SHORT).apply { show() }
}
/**短吐司*/
fun showToast(context: Context, content: String): Toast = context.showToast(content)
/**弹窗*/
fun Context.showAlert(
    title: String,
    mess: String?,
    butTit: String,
    listener: DialogInterface.OnClickListener,
): AlertDialog {
    val dialog = AlertDialog.Builder(this, R.style.loading_dialog)
        .setTitle(title)
        .setMessage(mess)
        .setPositiveButton(butTit, listener)
        .setNegativeButton("取消") { di, _ -> di.dismiss() }
        .create()
    dialog.show()
    return dialog
}
/**
 * 进度条
 */
fun Context.showProgressBar(): Dialog {
    val dialog =
        Dialog(this, R.style.loading_dialog)
    dialog.setContentView(R.layout.dialog_loading)
    dialog.show()
    return dialog
}
