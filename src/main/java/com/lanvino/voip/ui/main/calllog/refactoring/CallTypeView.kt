/*
 * Custom view that draws a left-to-right row of call type icons, one per CallType added, in the
 * order they were added. Icons and the margin come from a cache held in the companion object and
 * shared by all instances; the first view constructed creates it. add grows the width and keeps
 * the height at the tallest icon. onMeasure reports exactly that size, and onDraw places each icon
 * followed by the margin. clear empties the list and resets the size.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.voip.R
import kotlin.math.max

class CallTypeView(
    context: Context,
    attrs: AttributeSet?,
) : View(context, attrs) {
    private val mCallTypes: MutableList<CallType> = ArrayList(3)
    private var mWidth = 0
    private var mHeight = 0

    init {
        // The cache is built once from whichever context constructs the first view; later views
        // reuse the same Drawable objects.
        if (sResources == null) {
            sResources = Resources(context)
        }
    }

    fun clear() {
        mCallTypes.clear()
        mWidth = 0
        mHeight = 0
        invalidate()
    }

    fun add(callType: CallType) {
        mCallTypes.add(callType)

        val callTypeDrawable = getCallTypeDrawable(callType)
        // A margin is added after every icon, including the last, so two 20px icons with a 4px
        // margin give a width of 48.
        mWidth += callTypeDrawable.intrinsicWidth + sResources!!.iconMargin
        mHeight = max(mHeight.toDouble(), callTypeDrawable.intrinsicHeight.toDouble())
            .toInt()

        invalidate()
    }

    private fun getCallTypeDrawable(callType: CallType): Drawable {
        // The when is an expression with no else branch, so a new CallType value fails to compile
        // until it gets a drawable here.
        return when (callType) {
            CallType.INCOMING -> sResources!!.incoming
            CallType.OUTGOING -> sResources!!.outgoing
            CallType.MISSED -> sResources!!.missed
            CallType.VOICE_MAIL -> sResources!!.voiceMail
            CallType.CONFERENCE -> sResources!!.conference
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored, so the view always takes its accumulated icon size, and 0
        // by 0 after clear.
        setMeasuredDimension(mWidth, mHeight)
    }

    override fun onDraw(canvas: Canvas) {
        var padding = 0
        for (callType in mCallTypes) {
            val callTypeDrawable = getCallTypeDrawable(callType)

            val right = padding + callTypeDrawable.intrinsicWidth
            // Every icon is anchored at top 0, so a shorter icon lines up with the top edge of the
            // tallest one.
            callTypeDrawable.setBounds(padding, 0, right, callTypeDrawable.intrinsicHeight)
            callTypeDrawable.draw(canvas)
            // The next icon starts after this one's right edge plus the margin, which matches the
            // width summed in add.
            padding = right + sResources!!.iconMargin
        }
    }

    private class Resources(context: Context) {
        val incoming: Drawable
        val outgoing: Drawable
        val missed: Drawable
        val voiceMail: Drawable
        val conference: Drawable
        val iconMargin: Int

        init {
            incoming = context.resources.getDrawable(R.drawable.call_incoming)
            outgoing = context.resources.getDrawable(R.drawable.call_outgoing)
            missed = context.resources.getDrawable(R.drawable.call_missed)
            voiceMail = context.resources.getDrawable(R.drawable.ic_voice_mail)
            conference = context.resources.getDrawable(R.drawable.call_log_vccsconference)
            iconMargin =
                context.resources.getDimensionPixelSize(R.dimen.spacing_micro)
        }
    }

    companion object {
        private var sResources: Resources? = null
    }
}
