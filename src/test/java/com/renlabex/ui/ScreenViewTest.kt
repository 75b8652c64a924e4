package com.renlabex.ui

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.widget.Button
import com.renlabex.glass.lotus.GlassLotusMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class ScreenViewTest {
    @get:Rule
    val feed = FeedServer()
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences(ScreenView.PREF_NAME, Context.MODE_PRIVATE)

    private fun clickApply(activity: GlassLotusMain) =
        activity.findViewById<Button>(R.id.btn_apply).performClick()

    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    private fun click(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        TestApp.idle()
    }

    @Test
    fun applyWithNoLauncherShowsAnErrorOrOffersToReload() {
        // As in a new process, whose feed could not be read.
        feed.stop()
        MainListAdapter.PACKAGE_NAME = ""
        val activity = TestApp.launch()
        clickApply(activity)
        assertEquals(activity.getString(R.string.message_alert_error_2), dialogMessage())

        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        clickApply(activity)
        assertEquals(activity.getString(R.string.message_alert_error), dialogMessage())
        feed.start()
        click(DialogInterface.BUTTON_POSITIVE)
        TestApp.waitForList(activity)
        assertEquals("com.example.lotuslauncher", MainListAdapter.PACKAGE_NAME)
        assertEquals(listOf("Amber Dusk", "Rose Quartz", "Slate Rain"), TestApp.titles(activity))
    }

    @Test
    fun applyStartsTheLauncherAndALaterLaunchPromptsForARating() {
        var activity = TestApp.launch()
        clickApply(activity)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(
            ComponentName("com.example.lotuslauncher", "com.example.lotuslauncher.ApplyThemeActivity"),
            started.component)
        assertEquals(activity.packageName, started.getStringExtra("package"))
        assertNotEquals(0L, prefs.getLong(ScreenView.THEME_APPLY_MILLIS, 0))

        activity = TestApp.launch()
        assertEquals(activity.getString(R.string.message_alert_rate), dialogMessage())
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Uri.parse("market://details?id=" + activity.packageName),
            shadowOf(activity).nextStartedActivity.data)
        assertEquals(1, prefs.getInt(ScreenView.RATE_COUNT, 0))

        val shown = ShadowAlertDialog.getLatestAlertDialog()
        TestApp.launch()
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun applyWithAnInstalledLauncherThatFailsToStartOffersTheStore() {
        shadowOf(context.packageManager).installPackage(
            PackageInfo().apply { packageName = "com.example.lotuslauncher" })
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val activity = TestApp.launch()
        assertEquals(activity.getString(R.string.apply), activity.findViewById<Button>(R.id.btn_apply).text)
        clickApply(activity)
        assertEquals(activity.getString(R.string.message_alert_error_3), dialogMessage())
        assertEquals(0L, prefs.getLong(ScreenView.THEME_APPLY_MILLIS, 0))
    }

    @Test
    fun moreOffersPolicyUninstallRateAndShare() {
        val activity = TestApp.launch()
        activity.findViewById<Button>(R.id.btn_more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(4, menu.size())

        menu.performIdentifierAction(R.id.read_menu, 0)
        assertEquals(Uri.parse("https://app-studio.example/2020/09/privacy.html"),
            shadowOf(activity).nextStartedActivity.data)

        menu.performIdentifierAction(R.id.delete_menu, 0)
        val delete = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals(Uri.parse("package:" + activity.packageName), delete.data)

        menu.performIdentifierAction(R.id.share_menu, 0)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=" + activity.packageName))

        menu.performIdentifierAction(R.id.rate_menu, 0)
        assertEquals(activity.getString(R.string.message_alert_rate), dialogMessage())
    }
}
