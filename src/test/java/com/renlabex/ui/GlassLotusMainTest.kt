package com.renlabex.ui

import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.renlabex.glass.lotus.GlassLotusMain
import com.renlabex.ui.pager.RecyclerCoverFlow
import com.startapp.sdk.adsbase.StartAppAd
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlassLotusMainTest {
    @get:Rule
    val feed = FeedServer()

    @Test
    fun launchBindsTheHeader() {
        val activity = TestApp.launch()
        assertEquals(4.6f, activity.findViewById<RatingBar>(R.id.r_rating).rating, 0.01f)
        assertEquals("4.6", activity.findViewById<TextView>(R.id.t_rating).text.toString())
        assertEquals("10000+ Downloads", activity.findViewById<TextView>(R.id.t_downloads).text.toString())
        assertEquals(activity.getString(R.string.apply2), activity.findViewById<Button>(R.id.btn_apply).text.toString())
    }

    @Test
    fun tappedScreenshotOpensThePagerUntilTapOrBack() {
        val activity = TestApp.launch()
        val full = activity.findViewById<View>(R.id.full)
        val pager = activity.findViewById<ViewPager2>(R.id.pager2)

        screenshot(activity, 2).performClick()
        TestApp.idle(500)
        assertEquals(View.VISIBLE, full.visibility)
        assertEquals(2, pager.currentItem)
        activity.onBackPressed()
        assertEquals(View.INVISIBLE, full.visibility)
        assertFalse(activity.isFinishing)

        screenshot(activity, 4).performClick()
        TestApp.idle(500)
        assertEquals(4, pager.currentItem)
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        assertEquals(View.INVISIBLE, full.visibility)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backFromThePagerShowsAnAdOnlySometimes() {
        val activity = TestApp.launch()
        val before = StartAppAd.shown
        repeat(60) {
            screenshot(activity, 0).performClick()
            activity.onBackPressed()
        }
        assertTrue(StartAppAd.shown - before in 1 until 60)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun carouselLoopsPastTheLastScreenshot() {
        val carousel = TestApp.launch().findViewById<RecyclerCoverFlow>(R.id.rcf_previews)
        assertEquals(0, middle(carousel))
        val step = centre(screenshotOf(carousel, 1)) - centre(screenshotOf(carousel, 0))
        repeat(4) { carousel.scrollBy(step, 0) }
        assertEquals(4, middle(carousel))
        carousel.scrollBy(step, 0)
        assertEquals(0, middle(carousel))
        assertTrue(centre(screenshotOf(carousel, 4)) < centre(screenshotOf(carousel, 0)))
    }

    private fun screenshot(activity: GlassLotusMain, index: Int) =
        screenshotOf(activity.findViewById(R.id.rcf_previews), index)

    private fun screenshotOf(carousel: RecyclerView, index: Int) =
        carousel.findViewHolderForAdapterPosition(index)!!.itemView

    private fun centre(view: View) = (view.left + view.right) / 2

    /** The adapter position of the screenshot nearest the carousel's middle. */
    private fun middle(carousel: RecyclerView): Int {
        val child = (0 until carousel.childCount).map { carousel.getChildAt(it) }
            .minByOrNull { abs(centre(it) - carousel.width / 2) }!!
        return carousel.getChildAdapterPosition(child)
    }
}
