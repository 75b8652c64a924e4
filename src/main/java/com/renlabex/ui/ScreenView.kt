/*
 * Runs the main screen of an activity: a two-column theme list, a full-screen pager opened by
 * tapping an item, applying a theme, an options menu, rating prompts and back handling. initUI
 * must run first, because it sets the content view that the lazy view lookups need. State is
 * shared with MainListAdapter through its companion fields: PACKAGE_NAME and CLASS_NAME pick the
 * app that applying launches, and shouldShowRate is set here from stored times. Apply, prompt and
 * rate times plus a rate count live in one private preferences file, and each apply, prompt or
 * rating updates them for the next start.
 */
package com.renlabex.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.startapp.sdk.adsbase.StartAppAd
import kotlin.random.Random

/**
 * Holds the activity and performs all its UI actions; the list adapter gets this instance so it
 * can call back into onTapped, onApply and showReviewAlert.
 */
class ScreenView(val activity: Activity) {

    /**
     * Lazy, so the lookup waits until initUI has set the layout; touching these views earlier
     * finds nothing and the cast fails.
     */
    private val recyclerView by lazy { activity.findViewById(R.id.main_list) as RecyclerView }
    private val viewPager2 by lazy { activity.findViewById(R.id.pager2) as ViewPager2 }
    private val full by lazy { activity.findViewById(R.id.full) as View }
    private val mainListAdapter by lazy { MainListAdapter(this) }

    /**
     * Opens the pager at the tapped list position and shows the full-screen container above the
     * list; handledBack or the pager adapter's callback hides it again.
     */
    internal val onTapped: (Int) -> Unit = {
        viewPager2.setCurrentItem(it)
        full.visibility = View.VISIBLE
    }

    fun initUI() {
        activity.setContentView(R.layout.screen_view)

        val layoutManager = GridLayoutManager(activity, 2)

        // Theme items take one of the two columns. Every other type spans the full row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With two columns, a theme item takes half a row, so two themes sit side by side,
            // while headers or other view types fill the row alone.
            override fun getSpanSize(position: Int): Int {
                return if (mainListAdapter.getItemViewType(position) == MainListAdapter.VT_ITEM)
                    1 else
                    2
            }
        }

        // Runs before the adapter is attached and loaded, so the rate flag is already set when the
        // list is built.
        initPref()

        recyclerView.layoutManager = layoutManager

        recyclerView.adapter = mainListAdapter

        mainListAdapter.load()

        // The callback hides the full-screen container.
        viewPager2.adapter = ScreenAdapter(true) {
            full.visibility = View.INVISIBLE
        }
    }

    /**
     * Sets shouldShowRate only when a theme was applied after the last prompt; otherwise the flag
     * keeps its current value.
     */
    private fun initPref() {
        val pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val applyTime = pref.getLong(THEME_APPLY_MILLIS, 0)
        val rateTime = pref.getLong(RATE_MILLIS, 0)
        val popupTime = pref.getLong(POPUP_TIME, 0)
        val rateCount = pref.getInt(RATE_COUNT, 0)
        // Offer the rate prompt only if a theme was applied since the last prompt;
        // the wait after rating grows with the number of ratings
        if (applyTime > popupTime) {
            // Up to three ratings the wait is 900000 ms, 15 minutes; at four ratings it is 4 * 5 *
            // 3600000 = 72000000 ms, 20 hours, and each later rating adds five hours.
            val backoffTime = if (rateCount > 3) rateCount * 5 * 3600000L else 900000L
            // Both waits must have passed: the back-off since the last rating and 300000 ms, five
            // minutes, since the last prompt.
            MainListAdapter.shouldShowRate = System.currentTimeMillis() - rateTime > backoffTime &&
                    System.currentTimeMillis() - popupTime > 5 * 60000
        }
    }

    fun onApply() {

        // A blank package means the target app is not known yet, so an error is shown instead of a
        // launch; only the offline case offers a retry that reloads the list.
        if (MainListAdapter.PACKAGE_NAME.isBlank()) {
            if (activity.applicationContext.hasInternetConnection()) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.title_alert_error)
                    .setMessage(R.string.message_alert_error_2)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()
            } else {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.title_alert_error)
                    .setMessage(R.string.message_alert_error)
                    .setPositiveButton(R.string.button_alert_retry) { _, _ ->
                        mainListAdapter.load()
                    }
                    .setNegativeButton(R.string.button_alert_cancel, null)
                    .create()
                    .show()
            }
        } else {
            val packName = MainListAdapter.PACKAGE_NAME

            // Before Android 11 (R), a missing package goes straight to the install dialog; from R
            // on, the check is skipped, the launch is tried, and a failure reaches the same dialog
            // through the catch.
            if (!activity.checkPackageInstalled(packName) &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R
            ) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.title_alert_error_3)
                    .setMessage(R.string.message_alert_error_3)
                    .setPositiveButton(R.string.button_alert_yes) { _, _ ->
                        launchPlayStore(packName)
                    }
                    .setNegativeButton(R.string.button_alert_no, null)
                    .create()
                    .show()
            } else {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)

                    // Starts the activity in a new task.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                    // CLASS_NAME is assumed set whenever PACKAGE_NAME is. An empty one fails the
                    // launch inside the try and shows the install dialog.
                    intent.setClassName(packName, MainListAdapter.CLASS_NAME)

                    // Passes this app's package name to the launched app under the key "package".
                    intent.putExtra("package", activity.packageName)

                    activity.startActivity(intent)

                    val pref: SharedPreferences =
                        activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    // Stored only when startActivity returned without throwing, so initPref counts
                    // only launches that went through.
                    pref.edit().putLong(
                        THEME_APPLY_MILLIS,
                        System.currentTimeMillis()
                    ).apply()
                } catch (e: Exception) {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.title_alert_error_3)
                        .setMessage(R.string.message_alert_error_3)
                        .setPositiveButton(R.string.button_alert_yes) { _, _ ->
                            launchPlayStore(packName)
                        }
                        .setNegativeButton(R.string.button_alert_no, null)
                        .create()
                        .show()
                }
            }
        }
    }

    /**
     * Builds the options menu each time it is opened. Every action that leaves the app ignores its
     * own errors, so a missing handler has no effect.
     */
    fun onOption(anchor: View) {
        val popupMenu = PopupMenu(activity, anchor)
        popupMenu.inflate(R.menu.options)
        popupMenu.enableIcon()
        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.read_menu -> {
                    try {
                        activity.startActivity(
                            Intent(
                                Intent.ACTION_VIEW
                            ).setData(
                                Uri.parse(
                                    "https://app-studio.example/2020/09" +
                                            "/privacy.html"
                                )
                            )
                        )
                    } catch (e: Exception) {
                    }
                }
                // Asks the system to uninstall this app itself.
                R.id.delete_menu -> {
                    try {
                        activity.startActivity(
                            Intent(
                                Intent.ACTION_DELETE,
                                Uri.parse("package:" + activity.packageName)
                            )
                        )
                    } catch (e: Exception) {
                    }
                }
                R.id.rate_menu -> {
                    showReviewAlert()
                }
                R.id.share_menu -> {
                    try {
                        // The store link to this app is formatted into the share message string.
                        val message = activity.getString(
                            R.string.share_intent_message,
                            "https://play.google.com/store/apps/details?id=" +
                                    activity.packageName
                        )
                        activity.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(
                                        Intent.EXTRA_TEXT,
                                        message
                                    ), "Share..."
                            )
                        )
                    } catch (e: Exception) {
                    }
                }
            }
            // Every click is reported as handled, including ids that match no branch.
            true
        }
        popupMenu.show()
    }

    /**
     * Clears the flag and records the prompt time before showing the dialog, so dismissing it also
     * starts the five-minute wait and blocks the next prompt until a theme is applied again.
     */
    internal fun showReviewAlert() {
        MainListAdapter.shouldShowRate = false
        val pref: SharedPreferences = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        pref.edit().putLong(
            POPUP_TIME,
            System.currentTimeMillis()
        ).apply()
        AlertDialog.Builder(activity)
            .setTitle(R.string.title_alert_rate)
            .setMessage(R.string.message_alert_rate)
            .setPositiveButton(R.string.button_alert_rate_yes) { _, _ ->
                rateFromPopup()
            }
            .setNegativeButton(R.string.button_alert_rate_no, null)
            .create()
            .show()
    }

    /**
     * Stores the rating time and increments the count, which lengthens the back-off in initPref
     * once it passes three, then opens this app's store page.
     */
    private fun rateFromPopup() {
        val pref: SharedPreferences = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        pref.edit()
            .putLong(RATE_MILLIS, System.currentTimeMillis())
            .putInt(RATE_COUNT, pref.getInt(RATE_COUNT, 0) + 1)
            .apply()
        launchPlayStore(activity.packageName)
    }


    /**
     * Tries the market: scheme first; when no installed app handles it, startActivity throws and
     * the web page for the same package is opened instead.
     */
    internal fun launchPlayStore(appPackageName: String) {
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        } catch (e: Exception) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
        }
    }

    /**
     * Returns true when it closed the full-screen view, so the caller should not do its own back
     * handling. Random.nextInt(4) yields 0 to 3, so the ad hook runs on about one close in four.
     */
    fun handledBack(): Boolean {
        return if (full.visibility == View.VISIBLE) {
            full.visibility = View.INVISIBLE
            if (Random.nextInt(4) == 1)
                StartAppAd.onBackPressed(activity)
            true
        } else {
            false
        }
    }

    fun dispose() {
    }

    fun preLaunch(bundle: Bundle?) {
    }

    companion object {
        /**
         * Keys in the single preferences file shared by initPref, onApply, showReviewAlert and
         * rateFromPopup.
         */
        const val PREF_NAME = "App_Pref"
        const val THEME_APPLY_MILLIS = "Theme_Apply_Millis"
        const val RATE_MILLIS = "Rate_Millis"
        const val POPUP_TIME = "Show_Time"
        const val RATE_COUNT = "Rate_Count"
    }
}
