// Stand-in for a rating-dialog library whose names are obfuscated. a.a() is the builder; e() counts a
// launch and i() shows the dialog once r(n) launches were counted, until it is submitted or cancelled
// ("later" starts the count again). The activity that builds it receives the answer as a g.e.a.j.b.
// Colours and the other options are taken and not used.
package g.e.a

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import g.e.a.j.b

class a private constructor(private val activity: Activity, private val builder: Builder) {
    private val prefs = activity.getSharedPreferences("rating_dialog", Context.MODE_PRIVATE)

    fun e() = prefs.edit().putInt("launches", prefs.getInt("launches", 0) + 1).apply()

    fun i() {
        if (prefs.getBoolean("answered", false) || prefs.getInt("launches", 0) < builder.launches) return
        val listener = activity as? b
        val label = TextView(activity)
        val ratingBar = RatingBar(activity).apply {
            numStars = 5
            stepSize = 1f
            setOnRatingBarChangeListener { _, rating, _ -> label.text = builder.labels.getOrNull(rating.toInt() - 1) }
        }
        val comment = EditText(activity).apply { hint = builder.commentHint }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(ratingBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(label)
            addView(comment)
        }
        AlertDialog.Builder(activity)
            .setTitle(builder.title)
            .setMessage(builder.description)
            .setView(content)
            .setPositiveButton(builder.submit) { _, _ ->
                val rate = ratingBar.rating.toInt()
                prefs.edit().putBoolean("answered", true).apply()
                if (comment.text.isBlank()) listener?.c(rate) else listener?.j(rate, comment.text.toString())
            }
            .setNegativeButton(builder.cancel) { _, _ ->
                prefs.edit().putBoolean("answered", true).apply()
                listener?.h()
            }
            .setNeutralButton(builder.later) { _, _ ->
                prefs.edit().putInt("launches", 0).apply()
                listener?.f()
            }
            .show()
    }

    class Builder internal constructor() {
        internal var submit = ""
        internal var cancel = ""
        internal var later = ""
        internal var labels = emptyList<String>()
        internal var title = ""
        internal var description = ""
        internal var commentHint = ""
        internal var launches = 1

        fun s(text: String) { submit = text }
        fun n(text: String) { cancel = text }
        fun o(text: String) { later = text }
        fun q(rateLabels: List<String>) { labels = rateLabels }
        fun w(text: String) { title = text }
        fun i(text: String) { description = text }
        fun l(text: String) { commentHint = text }
        fun r(launchTimes: Int) { launches = launchTimes }
        fun f(option: Boolean) {}
        fun c(option: Boolean) {}
        fun d(option: Boolean) {}
        fun u(color: Int) {}
        fun p(color: Int) {}
        fun y(color: Int) {}
        fun j(color: Int) {}
        fun h(color: Int) {}
        fun e(color: Int) {}
        fun k(color: Int) {}
        fun m(color: Int) {}
        fun v(value: Int) {}
        fun b(value: Int) {}
        fun t(value: Int) {}

        fun a(activity: Activity) = a(activity, this)
    }

    companion object {
        fun a() = Builder()
    }
}
