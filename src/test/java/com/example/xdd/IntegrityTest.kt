/*
 * Checks that the startup gate in onCreate follows the build type: a debug build runs and a
 * release build finishes at once.
 */
package com.example.xdd

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntegrityTest {
    /** The debug build starts; a release build (-Prelease) refuses this install, which has no release signature. */
    @Test
    fun theGateFollowsTheBuild() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(BuildConfig.DEBUG, AppIntegrity.isTrusted(activity))
        // A refused start finishes inside onCreate.
        assertEquals(!BuildConfig.DEBUG, activity.isFinishing)
    }
}
