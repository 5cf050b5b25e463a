// Stand-in for an ad network (ad services are not rebuilt here): a placeholder banner, an interstitial
// and a rewarded ad, each a plain view or dialog. Closing the rewarded ad with its button earns the
// reward; backing out of it does not.
package ads

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

object AdsStandIn {
    fun banner(context: Context) = TextView(context).apply {
        text = "Ad banner"
        gravity = Gravity.CENTER
        minHeight = (50 * resources.displayMetrics.density).toInt()
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.DKGRAY)
    }

    fun showInterstitial(activity: Activity, onClosed: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage("Interstitial ad")
            .setPositiveButton("Close", null)
            .setOnDismissListener { onClosed() }
            .show()
    }

    fun showRewarded(activity: Activity, onResult: (earned: Boolean) -> Unit) {
        var earned = false
        AlertDialog.Builder(activity)
            .setMessage("Rewarded ad")
            .setPositiveButton("Close") { _, _ -> earned = true }
            .setOnDismissListener { onResult(earned) }
            .show()
    }
}
