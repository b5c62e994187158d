/*
 * A callback that shows the server update dialog only when the sync result marks the version as
 * live, a version is present, and its versionCode is above 420.
 */
package com.example.xdd

class UpdateAction(private val result: ServerManager.SyncResult, private val activity: MainActivity): () -> Unit {
    override fun invoke() {
        if (result.versionLive) result.version?.let { if (it.versionCode > 420) activity.showServerUpdateDialog(it) }
    }
}
