/*
 * Gives every activity the same helpers: a non-cancelable alert dialog, rewarded and interstitial
 * ads, and a store link. The companion holds one SessionManager that the fragments and workers
 * also read through BaseActivity.sessionManager.
 */
package com.quameza.instaprofileanalystics.view.activities

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ads.AdsStandIn
import com.quameza.instaprofileanalystics.AppPreferences
import com.quameza.instaprofileanalystics.utils.SessionManager

/**
 * Dialogs, ads and the store link shared by the activities.
 */
open class BaseActivity : AppCompatActivity() {

    companion object {
        val sessionManager = SessionManager()
    }

    fun showAlertDialog(
        message: String,
        positive: String,
        onPositive: (DialogInterface) -> Unit,
        negative: String?,
        onNegative: ((DialogInterface) -> Unit)?
    ) {
        // Not cancelable, so the dialog closes only through its buttons.
        val builder = AlertDialog.Builder(this)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(positive) { dialog, _ -> onPositive(dialog) }
        // With no negative label there is only one button; onNegative may be null, and that button
        // then just closes the dialog.
        if (negative != null) {
            builder.setNegativeButton(negative) { dialog, _ -> onNegative?.invoke(dialog) }
        }
        builder.show()
    }

    fun showRewardedAd(onComplete: (Boolean) -> Unit) = AdsStandIn.showRewarded(this, onComplete)

    fun openStoreRating() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: Exception) {
            // Reached when starting the market intent throws, for example when no app handles
            // market links; the web page is opened instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    /**
     * A user who isn't premium sees an interstitial first; [action] runs once it is closed.
     */
    fun onNavigationChanged(action: () -> Unit) {
        // The premium flag is stored as the string "true"; anything else, or no value, counts as
        // not premium.
        if (AppPreferences.storage.getBoolean("IS_USER_PREMIUM", false)) {
            action()
        } else {
            AdsStandIn.showInterstitial(this, action)
        }
    }
}
