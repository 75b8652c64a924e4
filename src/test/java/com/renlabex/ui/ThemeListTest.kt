package com.renlabex.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.renlabex.glass.lotus.GlassLotusMain
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeListTest {
    @get:Rule
    val feed = FeedServer()
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun listShowsTheFeedsThemesButNotInstalledOnesOrMalformedOnes() {
        shadowOf(context.packageManager).installPackage(
            PackageInfo().apply { packageName = "com.example.theme.rose" })
        assertEquals(listOf("Amber Dusk", "Slate Rain"), TestApp.titles(TestApp.launch()))
    }

    @Test
    fun offlineLaunchReadsTheCacheAndWithoutOneShowsTheErrorRow() {
        val themes = TestApp.titles(TestApp.launch())
        feed.stop()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(themes, TestApp.titles(TestApp.launch()))

        File(context.cacheDir, "local.file").delete()
        val list = TestApp.launch().findViewById<RecyclerView>(R.id.main_list)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(MainListAdapter.VT_ERROR, list.adapter!!.getItemViewType(1))
    }

    @Test
    fun tappingAThemeOpensItsStorePage() {
        val activity: GlassLotusMain = TestApp.launch()
        activity.findViewById<RecyclerView>(R.id.main_list)
            .findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("market://details?id=com.example.theme.amber"), intent.data)
    }
}
