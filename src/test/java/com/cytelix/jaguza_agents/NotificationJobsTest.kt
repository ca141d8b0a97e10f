/*
 * Robolectric tests of notifications: storing one from the test screen, listing and counting an
 * agent's own, posting only new ones, and turning push messages into system notifications. Records
 * are seeded straight into the database under the signed-in agent's email key and also under
 * another key, to show the two stay apart. List rows are read from RecyclerViews after a forced
 * measure and layout. Posted notifications are read through the shadow NotificationManager.
 */
package com.cytelix.jaguza_agents

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.jaguza_agents.tests.NotificationsActivity
import com.cytelix.jaguza_agents.tests.TestActivity
import com.cytelix.jaguza_agents.tests.TestPreviewActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationJobsTest : AppTest() {
    /**
     * The signed-in agent's notification path: the agent's email with each '.' turned into ','.
     */
    private val mine = "notifications/jane,nakato@agents,example"
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun home() = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get().also { idle() }

    /**
     * push() gives each seeded record its own key, in the order the records are seeded.
     */
    private fun seed(path: String, title: String) =
        db.getReference(path).push().setValue(mapOf("type" to "Alert", "title" to title, "message" to "$title!", "email" to "x"))

    private fun titles(rv: RecyclerView): List<String> {
        // Until it is measured and laid out, the RecyclerView has no child rows to read.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.txt_notification_title).text.toString() }
    }

    private fun texts(n: Notification) =
        n.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun testButtonStoresOneForTheAgentAndLongPressPreviewsIt() {
        signIn()
        val home = home()
        home.findViewById<View>(R.id.mTest).performClick()
        next(home, TestActivity::class.java)
        // single() checks that the click stored exactly one record under this agent's key.
        val n = (read(mine) as Map<*, *>).values.single() as Map<*, *>
        assertEquals(listOf("Alert", "Testing 1", "jane.nakato@agents.example"), listOf(n["type"], n["title"], n["email"]))
        home.findViewById<View>(R.id.mTest).performLongClick()
        assertEquals(listOf("Testing 1"), titles(next(home, TestPreviewActivity::class.java).findViewById(R.id.rv_notification_preview)))
    }

    @Test
    fun notificationsScreenListsTheAgentsAndTheBadgeCountsThem() {
        signIn()
        val home = home()
        val badge = home.findViewById<TextView>(R.id.mTxtBadge)
        assertEquals(View.GONE, badge.visibility)
        // The third record is under another agent's key and must not be counted.
        seed(mine, "Vaccines due"); seed(mine, "Dip day"); seed("notifications/okello@farm,example", "Not yours")
        idle()
        // Two records under the agent's key give "2" and make the badge visible.
        assertEquals("2" to View.VISIBLE, badge.text.toString() to badge.visibility)
        home.findViewById<View>(R.id.notifications_card).performClick()
        val rv = next(home, NotificationsActivity::class.java).findViewById<RecyclerView>(R.id.rv_notification_preview)
        assertEquals(listOf("Vaccines due", "Dip day"), titles(rv))
    }

    @Test
    fun onlyNotificationsArrivingWhileHomeIsOpenArePosted() {
        signIn()
        // Stored before home opens, so its key is in the first snapshot and it is never posted.
        seed(mine, "Old news")
        home()
        seed(mine, "Cow sick")
        seed("notifications/okello@farm,example", "Not yours")
        idle()
        // Only the record pushed while home is open, under this agent's key, becomes a system
        // notification.
        assertEquals(listOf("Cow sick" to "Cow sick!"), manager.allNotifications.map(::texts))
    }

    @Test
    fun pushMessagesArePostedAndOpenHome() {
        // Each push starts a fresh service and waits for its notification id, since the picture
        // download can finish on another thread.
        fun push(m: RemoteMessage): Notification {
            val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
            service.onMessageReceived(m)
            waitFor("notification") { manager.getNotification(service.notificationId) != null }
            return manager.getNotification(service.notificationId)
        }
        fun data(vararg kv: Pair<String, String>) = RemoteMessage.Builder("agents@gcm.googleapis.com").setData(mapOf(*kv)).build()
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The server keeps the PNG and returns its URL, so downloading the first picture succeeds.
        val url = server.store("cow.png", png.toByteArray())

        val picture = push(data("title" to "Cow sick", "message" to "See the photo", "picture" to url))
        assertEquals("Cow sick" to "See the photo", texts(picture))
        assertEquals(40, (picture.extras.get(NotificationCompat.EXTRA_PICTURE) as Bitmap).width)
        assertEquals(MainActivity::class.java.name, shadowOf(picture.contentIntent).savedIntent.component!!.className)

        // Nothing is stored behind this URL; the notification is still posted, only without a
        // picture.
        val failed = push(data("title" to "Goat", "message" to "No photo", "picture" to url.replace("cow", "goat")))
        assertEquals("Goat" to "No photo", texts(failed))
        assertNull(failed.extras.get(NotificationCompat.EXTRA_PICTURE))

        // A data message without title or message keys falls back to the default title and text.
        assertEquals("Title" to "Message", texts(push(data("other" to "x"))))
        // A message built from this bundle carries a notification part, whose title and body
        // become the notification's text.
        val bundle = Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.notification.title", "Vaccination"); putString("gcm.notification.body", "Tomorrow at 9")
        }
        assertEquals("Vaccination" to "Tomorrow at 9", texts(push(RemoteMessage(bundle))))
    }
}
