package com.renlabex.ui.pager

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A RecyclerView laid out as a cover flow: the item in the middle at full size, its neighbours on
 * either side smaller and overlapping it. When a scroll stops, the nearest item settles in the
 * middle.
 */
class RecyclerCoverFlow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private val coverFlow = CoverFlowLayoutManager()

    init {
        layoutManager = coverFlow
    }

    /**
     * Makes the flow endless: past the last item comes the first, and before the first the last.
     */
    fun setLoop() {
        coverFlow.loop = true
        coverFlow.requestLayout()
    }

    /**
     * The distance between neighbouring centres, as a fraction of an item's width.
     */
    fun setIntervalRatio(ratio: Float) {
        coverFlow.intervalRatio = ratio
        coverFlow.requestLayout()
    }

    override fun onScrollStateChanged(state: Int) {
        if (state == SCROLL_STATE_IDLE) {
            smoothScrollBy(coverFlow.distanceToSettle(), 0)
        }
    }

    private class CoverFlowLayoutManager : LayoutManager() {
        var loop = false
        var intervalRatio = 1f

        /**
         * How far the flow has scrolled, in pixels: slot n sits in the middle at n × interval.
         * In a loop, slot n shows adapter position n mod itemCount.
         */
        private var offset = 0

        private val itemHeight get() = height - paddingTop - paddingBottom

        // Items have the shape of a phone's screen.
        private val itemWidth get() = itemHeight * 9 / 16

        private val interval get() = itemWidth * intervalRatio

        override fun generateDefaultLayoutParams() =
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        override fun canScrollHorizontally() = true

        override fun onLayoutChildren(recycler: Recycler, state: State) {
            fill(recycler)
        }

        override fun scrollHorizontallyBy(dx: Int, recycler: Recycler, state: State): Int {
            if (itemCount == 0 || interval <= 0) return 0
            val target = if (loop) offset + dx else
                (offset + dx).coerceIn(0, ((itemCount - 1) * interval).toInt())
            val moved = target - offset
            offset = target
            fill(recycler)
            return moved
        }

        fun distanceToSettle() =
            if (interval > 0) ((offset / interval).roundToInt() * interval - offset).roundToInt() else 0

        /**
         * Lays out the middle slot and, on each side, as many as the items allow without one
         * showing twice. The farthest are added first, so the middle one is drawn on top.
         */
        private fun fill(recycler: Recycler) {
            detachAndScrapAttachedViews(recycler)
            if (itemCount > 0 && itemWidth > 0) {
                val middle = offset / interval
                val centre = middle.roundToInt()
                val side = (itemCount - 1) / 2
                (centre - side..centre + side)
                    .filter { loop || it in 0 until itemCount }
                    .sortedByDescending { abs(it - middle) }
                    .forEach { slot ->
                        val view = recycler.getViewForPosition(Math.floorMod(slot, itemCount))
                        addView(view)
                        view.measure(
                            View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(itemHeight, View.MeasureSpec.EXACTLY)
                        )
                        val left = (width / 2 + (slot - middle) * interval - itemWidth / 2).roundToInt()
                        layoutDecorated(view, left, paddingTop, left + itemWidth, paddingTop + itemHeight)
                        val scale = 1f - SHRINK * min(abs(slot - middle), 2f)
                        view.scaleX = scale
                        view.scaleY = scale
                    }
            }
            recycler.scrapList.toList().forEach { recycler.recycleView(it.itemView) }
        }
    }

    companion object {
        /**
         * How much smaller each step away from the middle makes an item.
         */
        private const val SHRINK = 0.15f
    }
}
