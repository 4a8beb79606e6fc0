/*
 * Activity helpers: a version-gate dialog that either lets the flow continue or sends the user to
 * the app's Play Store listing, and a short toast for a string resource. openStore is reached only
 * from the dialog's store button.
 */
package com.cyrivia.voicescreenlock.extension

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.pm.PackageInfoCompat
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.utils.Constants

/**
 * Compares the installed version code with the remote ones. Below MINIMUM_VERSION_CODE the dialog
 * cannot be closed and only leads to the store; below CURERENT_VERSION_CODE it can be closed, and
 * closing it goes on; otherwise onContinue runs at once.
 */
fun Activity.showUpdateVersionDialog(onContinue: () -> Unit) {
    // PackageInfoCompat gives the long version code on every API level, older ones included.
    val versionCode =
        PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
    // Both thresholds must be met to skip the dialog. For example, installed 12 with current 14
    // and minimum 10 shows the dialog in its closable form.
    if (versionCode >= Constants.CURERENT_VERSION_CODE && versionCode >= Constants.MINIMUM_VERSION_CODE) {
        onContinue()
        return
    }
    // For example, installed 9 with minimum 10 sets isForce, and the dialog cannot be closed.
    val isForce = versionCode < Constants.MINIMUM_VERSION_CODE
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_update_version)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.window?.setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    // The store button neither closes the dialog nor calls onContinue, so in forced mode nothing
    // gets past it.
    dialog.findViewById<View>(R.id.btnGotoStore).setOnClickListener {
        openStore()
    }
    if (isForce) {
        dialog.setCancelable(false)
        dialog.findViewById<View>(R.id.btnDoLater).visibility = View.GONE
    } else {
        // Runs on any dismissal: the later button, back, or a tap outside the dialog.
        dialog.setOnDismissListener { onContinue() }
        dialog.findViewById<View>(R.id.btnDoLater).setOnClickListener { dialog.dismiss() }
    }
    // A finishing activity shows no dialog, and then onContinue is not called either.
    if (!isFinishing) dialog.show()
}

private fun Activity.openStore() {
    try {
        // The market scheme opens the Play Store app. If no app handles it, the same listing opens
        // as a web page.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    } catch (e: ActivityNotFoundException) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            )
        )
    }
}

fun showNotice(context: Context, resId: Int) {
    Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show()
}
