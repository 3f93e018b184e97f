/*
 * Replaces a span of text with the same text drawn in one colour on a rounded rectangle of
 * another, both colours resolved from resources once at construction.
 */
package com.lanvino.common.uireusable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.text.style.ReplacementSpan

/** Draws its text on a rounded background, both in the given colours (resource ids). */
class RoundedBackgroundSpan(context: Context, backgroundColorRes: Int, textColorRes: Int) : ReplacementSpan() {
    private val mBackgroundColor = ContextCompat.getColor(context, backgroundColorRes)
    private val mTextColor = ContextCompat.getColor(context, textColorRes)
    /**
     * 8 dp in pixels: at a density of 2 the corner radius is 16 px.
     */
    private val mRadius = 8 * context.resources.displayMetrics.density

    /**
     * The width is the text's own width with no padding, and the font metrics are left unchanged.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
            Math.round(paint.measureText(text, start, end))

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // The background spans the line from top to bottom and as wide as the measured text.
        val rect = RectF(x, top.toFloat(), x + paint.measureText(text, start, end), bottom.toFloat())
        paint.color = mBackgroundColor
        canvas.drawRoundRect(rect, mRadius, mRadius, paint)
        paint.color = mTextColor
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
    }
}
