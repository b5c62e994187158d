/*
 * A ScrollView whose height is capped at 220 dp. The incoming height spec is replaced with
 * AT_MOST, so short content wraps and longer content scrolls.
 */
package com.example.xdd

import android.widget.ScrollView

class NoticeScrollView(private val activity: MainActivity): ScrollView(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val cappedHeight = MeasureSpec.makeMeasureSpec(activity.dp(220), MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, cappedHeight)
    }
}
