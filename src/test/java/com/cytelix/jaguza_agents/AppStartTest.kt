/*
 * Robolectric tests that start the app the way the launcher does and check which screen comes up
 * with and without a saved sign-in. launch asks the package manager for the launcher intent, loads
 * that activity class by name, and builds it with the intent. It then idles the main looper, so
 * work the screen queued on start has run before the checks.
 */
package com.cytelix.jaguza_agents

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: `mvn -B test -Dtest=AppStartTest` opens the launcher and leaves target/<screen>.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {

    private fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() drives the activity through create, start and resume, and its window is then
        // drawn by the first test.
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    @Test
    fun launcherOpensSignInWhenNobodyIsSignedIn() {
        val activity = launch()
        assertTrue(activity is SignInActivity)
        assertFalse(activity.isFinishing)
        val root = activity.window.decorView
        // The window is drawn into a bitmap of its own size and saved as a PNG named after the
        // activity class.
        val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(png))
        File("target/${activity.javaClass.simpleName}.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started: ${activity.javaClass.simpleName}, screen saved to target/${activity.javaClass.simpleName}.png")
    }

    @Test
    fun launcherGoesStraightHomeWhenSignedIn() {
        signIn()
        val activity = launch()
        // Once signed in, the launcher screen finishes at once; the shadow's next started intent
        // shows it handed over to MainActivity.
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
