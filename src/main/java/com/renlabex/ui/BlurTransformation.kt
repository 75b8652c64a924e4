/*
 * Picasso transformation that shrinks a bitmap by a sampling factor, then blurs it with the
 * RenderScript blur intrinsic, and falls back to the shrunk copy when RenderScript fails.
 * transform draws the scaled source and passes it to the companion blur, which blurs in place and
 * frees its RenderScript objects. transform then recycles the source.
 */
package com.renlabex.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RSRuntimeException
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.squareup.picasso.Transformation

class BlurTransformation(
        context: Context,
        private val mRadius: Int = DEFAULT_RADIUS,
        private val mSampling: Int = DEFAULT_DOWN_SAMPLING
) : Transformation {
    /**
     * The application context is kept, so no Activity is held.
     */
    private val mContext: Context = context.applicationContext
    override fun transform(source: Bitmap): Bitmap {
        // Integer division sets the target size: a 1081x1920 source at sampling 2 gives a 540x960
        // bitmap.
        val canvasBitmap = Bitmap.createBitmap(
                source.width / mSampling,
                source.height / mSampling,
                Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(canvasBitmap)
        // Scaling the canvas lets the full-size source, drawn at the origin, fill the smaller
        // bitmap; the filter flag smooths the reduction.
        canvas.scale(1f / mSampling, 1f / mSampling)
        val paint = Paint()
        paint.flags = Paint.FILTER_BITMAP_FLAG
        canvas.drawBitmap(source, 0f, 0f, paint)
        var blurredBitmap: Bitmap
        try {
            blurredBitmap = blur(
                    mContext,
                    canvasBitmap,
                    mRadius
            )
        } catch (e: RSRuntimeException) {
            // Fall back to the downsampled, unblurred bitmap
            blurredBitmap = canvasBitmap
        }
        // Picasso requires the input to be recycled when a different bitmap is returned.
        source.recycle()
        return blurredBitmap
    }

    override fun key(): String {
        // Picasso caches by this key, so the key changes whenever radius or sampling does.
        return "BlurTransformation(radius=$mRadius, sampling=$mSampling)"
    }

    companion object {
        private const val DEFAULT_RADIUS = 20
        private const val DEFAULT_DOWN_SAMPLING = 2
        private const val MAX_RADIUS = 25
        /**
         * Blurs the bitmap in place and returns that same object; RenderScript errors propagate
         * after cleanup.
         */
        @Throws(RSRuntimeException::class)
        fun blur(
                context: Context?, bitmap: Bitmap,
                radius: Int
        ): Bitmap {
            var renderScript: RenderScript? = null
            var input: Allocation? = null
            var output: Allocation? = null
            var blur: ScriptIntrinsicBlur? = null
            try {
                renderScript = RenderScript.create(context)
                renderScript.messageHandler = RenderScript.RSMessageHandler()
                input = Allocation.createFromBitmap(
                        renderScript,
                        bitmap,
                        Allocation.MipmapControl.MIPMAP_NONE,
                        Allocation.USAGE_SCRIPT
                )
                output = Allocation.createTyped(renderScript, input.type)
                // U8_4 matches the four 8-bit channels of an ARGB_8888 bitmap.
                blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
                blur.setInput(input)
                blur.setRadius(radius.toFloat())
                blur.forEach(output)
                output.copyTo(bitmap)
            } finally {
                if (renderScript != null) {
                    renderScript.destroy()
                }
                if (input != null) {
                    input.destroy()
                }
                if (output != null) {
                    output.destroy()
                }
                if (blur != null) {
                    blur.destroy()
                }
            }
            return bitmap
        }
    }
}
