/*
 * Drives the startup overlay's progress animation. Each run adds 2 percent, updates the percentage
 * and stage texts, and relights the segment bar. It reposts itself on the activity's main handler
 * every 24 ms until it reaches 100. At 100 it lights every segment, fades out the progress
 * widgets, and shows the face-unlock success view with its sound. Later it fades and removes the
 * overlay, then hands any server result held back meanwhile to handleServerResult. Progress and
 * the last lit count live in the shared Ref holders passed in, so their values persist between
 * runs.
 */
package com.example.xdd

import android.graphics.Color
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class StartupLoader(
    private val progress: Ref.IntRef,
    private val percentText: TextView,
    private val loadingText: TextView,
    private val progressSegments: List<View>,
    private val lastLitCount: Ref.IntRef,
    private val activity: MainActivity,
    private val statusRow: LinearLayout,
    private val segmentRow: LinearLayout,
    private val progressBaseLine: View,
    private val faceSuccessView: MainActivity.FaceUnlockSuccessView,
    private val overlay: FrameLayout,
    private val root: FrameLayout
): Runnable {
    override fun run() {
        // minOf keeps the value at most 100, for example 99 becomes 100 rather than 101, so the
        // completion branch below is reached.
        progress.element = minOf(100, progress.element + 2)
        percentText.text = "${progress.element}%"

        // Stage bands: 0–29, 30–64, 65–91, then 92 and above.
        loadingText.text = when {
            progress.element < 30 -> "正在初始化界面..."
            progress.element < 65 -> "正在加载服务状态..."
            progress.element < 92 -> "正在准备工具箱..."
            else -> "加载完成"
        }

        // Example with 12 segments at 37 percent: 0.37 × 12 = 4.44, truncated to 4 lit segments,
        // so a segment lights only once its full share is reached.
        val litCount = ((progress.element / 100f) * progressSegments.size).toInt()
            .coerceIn(0, progressSegments.size)

        // Segments are restyled only when the lit count changes, not on every 24 ms tick.
        if (litCount != lastLitCount.element) {
            progressSegments.forEachIndexed { index, segment ->
                val lit = index < litCount
                segment.background = if (lit) {
                    activity.gradient(
                        intArrayOf(activity.COLOR_RED_DARK, activity.COLOR_RED),
                        4
                    )
                } else {
                    activity.rounded(Color.rgb(37, 38, 44), 4)
                }

                segment.animate()
                    .alpha(if (lit) 1f else 0.82f)
                    .scaleY(if (lit) 1f else 0.72f)
                    .setDuration(90)
                    .start()
            }
            lastLitCount.element = litCount
        }

        // Below 100 this same runnable is posted again; at 100 nothing is reposted, which ends the
        // loop.
        if (progress.element < 100) {
            activity.mainHandler.postDelayed(this, 24L)
        } else {
            // Final state: all segments take the lit gradient and animate to full alpha and
            // height.
            progressSegments.forEach { segment ->
                segment.background = activity.gradient(
                    intArrayOf(activity.COLOR_RED_DARK, activity.COLOR_RED),
                    4
                )
                segment.animate()
                    .alpha(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start()
            }

            // The 100 ms delay matches the 100 ms final segment animation before the bar starts
            // fading.
            activity.mainHandler.postDelayed({
                loadingText.text = "加载完成"

                percentText.animate()
                    .alpha(0f)
                    .setDuration(120)
                    .withEndAction {
                        percentText.visibility = View.INVISIBLE
                    }
                    .start()

                statusRow.animate()
                    .alpha(0.96f)
                    .setDuration(100)
                    .start()

                segmentRow.animate()
                    .alpha(0f)
                    .setDuration(140)
                    .withEndAction {
                        segmentRow.visibility = View.GONE
                    }
                    .start()

                progressBaseLine.animate()
                    .alpha(0f)
                    .setDuration(140)
                    .withEndAction {
                        progressBaseLine.visibility = View.GONE
                    }
                    .start()

                // The view is made visible before animating, so its alpha and scale animate up to
                // 1 from whatever values they held.
                faceSuccessView.visibility = View.VISIBLE
                faceSuccessView.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(240)
                    .setInterpolator(DecelerateInterpolator())
                    .start()

                faceSuccessView.startSuccessAnimation()

                activity.mainHandler.postDelayed({
                    activity.playFaceUnlockSuccessSound()
                }, 315L)

                // The overlay fades 1510 ms after this step, about 1.6 s after progress reached
                // 100.
                activity.mainHandler.postDelayed({
                    overlay.animate()
                        .alpha(0f)
                        .setDuration(220)
                        .withEndAction {
                            // A failed removal is ignored, so the flag reset and the
                            // pending-result handoff below still run.
                            try { root.removeView(overlay) } catch (_: Exception) {}
                            activity.startupOverlayShowing = false

                            val cached = activity.pendingServerResult
                            if (cached != null) {
                                // The field is cleared before handling, so a parked result is
                                // processed only once.
                                activity.pendingServerResult = null
                                activity.handleServerResult(cached)
                            }
                        }
                        .start()
                }, 1510L)
            }, 100L)
        }
    }
}
