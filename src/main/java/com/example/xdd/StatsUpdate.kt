/*
 * Receives stats snapshots and forwards each one to the activity's updateUsageStats, dropping it
 * once the activity is finishing or destroyed.
 */
package com.example.xdd

class StatsUpdate(private val activity: MainActivity): (ServerManager.StatsSnapshot) -> Unit {
    override fun invoke(snapshot: ServerManager.StatsSnapshot) {
        if (!activity.isFinishing && !activity.isDestroyed) activity.updateUsageStats(snapshot)
    }
}
