// Stand-in for the BadgeView library (com.allenliu.badgeview), which no registry here serves: only the calls that
// BeezBrowserActivity makes. bind() really shows the count, in a small badge over a corner of the bound view.
package com.allenliu.badgeview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

object BadgeFactory {
    fun create(context: Context) = BadgeView(context)
}

class BadgeView(private val context: Context) {
    private var textColor = Color.WHITE
    private var width = 0
    private var height = 0
    private var badgeColor = Color.RED
    private var textSizeSp = 10
    private var badgeGravity = Gravity.END or Gravity.TOP
    private var count = 0
    private var corner = 0
    private var spaceX = 0
    private var spaceY = 0

    fun setTextColor(color: Int) = apply { textColor = color }
    fun setWidthAndHeight(width: Int, height: Int) = apply { this.width = width; this.height = height }
    fun setBadgeBackground(color: Int) = apply { badgeColor = color }
    fun setTextSize(size: Int) = apply { textSizeSp = size }
    fun setBadgeGravity(gravity: Int) = apply { badgeGravity = gravity }
    fun setBadgeCount(count: Int) = apply { this.count = count }
    /** The badge's corner radius, in dp. */
    fun setShape(shape: Int) = apply { corner = shape }
    fun setSpace(x: Int, y: Int) = apply { spaceX = x; spaceY = y }

    /** Puts [target] in a frame, in its place in its parent, with the badge over its corner. Sizes are in dp. */
    fun bind(target: View) {
        val density = context.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        val badge = TextView(context).apply {
            text = count.toString()
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat())
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { setColor(badgeColor); cornerRadius = dp(corner).toFloat() }
        }
        val parent = target.parent as ViewGroup
        val index = parent.indexOfChild(target)
        val frame = FrameLayout(context)
        parent.removeViewAt(index)
        parent.addView(frame, index, target.layoutParams)
        frame.addView(target, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        frame.addView(badge, FrameLayout.LayoutParams(dp(width), dp(height), badgeGravity).apply {
            setMargins(dp(spaceX), dp(spaceY), dp(spaceX), dp(spaceY))
        })
    }
}
