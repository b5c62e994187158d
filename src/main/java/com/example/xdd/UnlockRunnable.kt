/*
 * Keeps a notice dialog's close button locked during a countdown. Each run lowers remain, then
 * either shows the seconds left and reposts itself after one second, or restyles and enables the
 * button. A click then dismisses the dialog and passes the shared finished flag, the notice and
 * the callback to MainActivity.finishNotice.
 */
package com.example.xdd

import android.app.Dialog
import android.widget.TextView
import kotlin.jvm.internal.Ref

class UnlockRunnable(
    private val closeButton: TextView,
    private val hintText: TextView,
    private val activity: MainActivity,
    private val safeButtonText: String,
    private val levelDarkColor: Int,
    private val levelColor: Int,
    private val dialog: Dialog,
    private val finished: Ref.BooleanRef,
    private val notice: ServerManager.Notice,
    private val onFinished: () -> Unit
): Runnable {
    /**
     * It is lowered before it is shown, so the first run displays 2, the second displays 1 and the
     * third unlocks.
     */
    var remain: Int = 3

    override fun run() {
        remain -= 1
        if (remain > 0) {
            closeButton.text = "$remain 秒后可关闭"
            hintText.text = "安全等待中 · $remain 秒"
            activity.mainHandler.postDelayed(this, 1000L)
        } else {
            closeButton.text = safeButtonText
            closeButton.setTextColor(activity.COLOR_TEXT)
            closeButton.background = activity.gradient(intArrayOf(levelDarkColor, levelColor), 14, levelDarkColor, 1)
            // The button is made clickable and focusable here, in the same step that installs the
            // click listener.
            closeButton.isClickable = true
            closeButton.isFocusable = true
            closeButton.alpha = 1f
            hintText.text = "公告已可关闭"
            hintText.setTextColor(activity.COLOR_GREEN)
            closeButton.setOnClickListener {
                // A dismiss failure is ignored so that finishNotice still runs.
                try { dialog.dismiss() } catch (_: Exception) { }
                MainActivity.finishNotice(finished, activity, notice, onFinished)
            }
        }
    }
}
