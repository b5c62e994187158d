/*
 * A no-argument callback bound to one page name that switches the activity to that page through
 * setPage.
 */
package com.example.xdd

class TabPageAction(private val activity: MainActivity, private val page: String): () -> Unit {
    override fun invoke() = activity.setPage(page)
}
