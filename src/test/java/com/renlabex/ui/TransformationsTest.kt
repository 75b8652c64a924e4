package com.renlabex.ui

import android.graphics.Bitmap
import android.graphics.Color
import com.renlabex.ui.RoundedCornersTransformation.CornerType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransformationsTest {

    private fun opaque(width: Int, height: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    private fun alpha(bitmap: Bitmap, x: Int, y: Int) = Color.alpha(bitmap.getPixel(x, y))

    @Test
    fun roundedCornersClearTheChosenCorners() {
        val source = opaque(40, 60)
        val all = RoundedCornersTransformation(8, 0).transform(source)
        assertTrue(source.isRecycled)
        listOf(0 to 0, 39 to 0, 0 to 59, 39 to 59).forEach { (x, y) -> assertEquals(0, alpha(all, x, y)) }
        assertEquals(255, alpha(all, 20, 30))

        val top = RoundedCornersTransformation(8, 0, CornerType.TOP).transform(opaque(40, 60))
        assertEquals(0, alpha(top, 0, 0))
        assertEquals(0, alpha(top, 39, 0))
        assertEquals(255, alpha(top, 0, 59))
        assertEquals(255, alpha(top, 39, 59))
    }

    @Test
    fun blurShrinksByTheSampling() {
        val source = opaque(40, 60)
        val blurred = BlurTransformation(RuntimeEnvironment.getApplication()).transform(source)
        assertEquals(20, blurred.width)
        assertEquals(30, blurred.height)
        assertTrue(source.isRecycled)
    }
}
