/*
 * Robolectric tests that seed the realtime database through db references, open the doctor's chat
 * screens, and check both what the screens show and what they write back. seed signs in, stores
 * two farmers with their chats_map and chats_conversation entries and one message in doct1:user7,
 * then idles before each test runs. The list tests reach FirebaseChatActivity by clicking through
 * MainActivity and ChatsActivity, while the other tests open it directly with openChat. Uploads
 * and translations go over HTTP to server, so those steps poll with waitFor instead of a single
 * idle. Stopping server drives the failed-translation path.
 */
package com.cytelix.jaguza_agents.chats

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.jaguza_agents.AppTest
import com.cytelix.jaguza_agents.MainActivity
import com.cytelix.jaguza_agents.R
import com.ctiafrica.lifegrow.ui.chat.chatwithextensionworker.FirebaseChat
import com.nbsp.materialfilepicker.ui.FilePickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File
import kotlinx.android.synthetic.main.activity_firebase_chat.*

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest : AppTest() {
    // Chat keys join the doctor key and the farmer key with a colon, the same form seed builds as
    // doct1:$k, so this names the seeded conversation with user7.
    private val chatId = "doct1:user7"

    @Before
    fun seed() {
        signIn()
        // Each inner list is destructured by position. Peter's last name is null, which makes the
        // element type nullable, hence k!! below, and later gives the row name 'Peter ' with a
        // trailing space.
        for ((k, first, last, msg) in listOf(listOf("user7", "Amina", "Okello", "Is the cow better?"), listOf("user8", "Peter", null, "Goat coughing"))) {
            db.getReference("user/$k").setValue(mapOf("key" to k, "first_name" to first, "last_name" to last, "email" to "$k@farm.example"))
            db.getReference("chats_map/doct1/doct1:$k").setValue(true)
            // The date's day is the key's last character: user7 gives 2021-05-07T09:00 and user8
            // gives 2021-05-08T09:00, the times the list test expects.
            db.getReference("chats_conversation/doct1:$k").setValue(mapOf("chat_id" to "doct1:$k", "last_message" to msg, "last_datetime" to "2021-05-0${k!!.last()}T09:00"))
        }
        db.getReference("chats_messages/$chatId/-k1").setValue(FirebaseChat("-k1", "Hello doctor", "2021-05-07T09:00", "user7", ""))
        idle()
    }

    private fun rows(rv: RecyclerView): List<View> {
        // Measuring and laying out at 1080x1920 makes the RecyclerView bind rows for the adapter's
        // current contents. The result holds only the rows laid out in that area, not every
        // adapter item.
        idle(); rv.measure(0, 0); rv.layout(0, 0, 1080, 1920); idle()
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    // setup() takes the activity through create, start and resume with chat_id in its intent, and
    // the trailing idle runs before the caller reads the list.
    private fun openChat() = Robolectric.buildActivity(FirebaseChatActivity::class.java,
        Intent(app, FirebaseChatActivity::class.java).putExtra("chat_id", chatId)).setup().get().also { idle() }

    @Test
    fun chatListShowsEachFarmerAndOpensTheChat() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<View>(R.id.chat_room_card).performClick()
        val chats = next(main, ChatsActivity::class.java)
        // The signed-in doctor's record must hold exactly these four fields. Its first_name 'Jane
        // Nakato' is also the name the notification title uses in the send test.
        assertEquals(mapOf("key" to "doct1", "first_name" to "Jane Nakato", "email" to "jane.nakato@agents.example", "phone_number" to "+256700000001"), read("user/doct1"))
        val rows = rows(chats.findViewById(R.id.rv_firebase_last_chat))
        // Rows come in seeding order, each joining name, last message and time with '|'.
        assertEquals(listOf("Amina Okello|Is the cow better?|2021-05-07T09:00", "Peter |Goat coughing|2021-05-08T09:00"),
            rows.map { listOf(R.id.txt_name, R.id.txt_last_message, R.id.txt_last_time).joinToString("|") { id -> it.text(id) } })
        rows[0].performClick()
        // Clicking the first row must start the chat screen for that row's key, doct1:user7.
        assertEquals(chatId, next(chats, FirebaseChatActivity::class.java).intent.getStringExtra("chat_id"))
    }

    @Test
    fun chatScreensShowOnlyTheirOwnChatsAndStopWhenClosed() {
        (10..21).forEach { db.getReference("chats_map/doct1/doct1:user$it").setValue(true)
            db.getReference("chats_conversation/doct1:user$it").setValue(mapOf("chat_id" to "doct1:user$it", "last_message" to "Note $it")) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.chat_room_card).performClick()
        val chats = next(main, ChatsActivity::class.java)
        val rv: RecyclerView = chats.findViewById(R.id.rv_firebase_last_chat)
        val adapter = rv.adapter as FirebaseConversationAdapter
        val shown = { idle(); (0 until rv.childCount).map { rv.getChildAt(it).run { text(R.id.txt_token) + "|" + text(R.id.txt_last_message) } } }
        shown()
        rv.scrollBy(0, 5000)
        val before = shown()
        // After scrolling down 5000 pixels, doct1:user10 must no longer be among the visible rows.
        // The assertion message prints the rows if it still is.
        assertTrue(before.toString(), before.none { it.startsWith("doct1:user10|") })
        // Every chat in the adapter's list that is not on screen gets a new last_message. The
        // visible rows must stay exactly as before, so an update for one chat must not land on a
        // row bound to another.
        adapter.list.map { it.chat_id }.filter { id -> before.none { it.startsWith("$id|") } }
            .forEach { db.getReference("chats_conversation/$it/last_message").setValue("Changed") }
        assertEquals(before, shown())

        rv.getChildAt(0).performClick()
        val chat = next(chats, FirebaseChatActivity::class.java)
        val messages = chat.rv_ext_worker_chats.adapter!!
        // The chat screen is destroyed before a message is written to its chat, and the list
        // screen before a new chats_map entry. The counts below then show whether either screen
        // still took updates.
        destroy(chat)
        db.getReference("chats_messages/${chat.intent.getStringExtra("chat_id")}/-k9").setValue(FirebaseChat("-k9", "Hi", "2021-05-09T09:00", "user21", ""))
        destroy(chats)
        db.getReference("chats_map/doct1/doct1:user30").setValue(true)
        idle()
        // The 0 means the opened chat had no messages and -k9 was not added after destroy. The 14
        // is the 2 seeded chats plus the 12 above, without user30.
        assertEquals(listOf(0, 14), listOf(messages.itemCount, adapter.itemCount))
    }

    @Test
    fun chatShowsLiveMessagesAndSendsText() {
        val chat = openChat()
        val rv = chat.rv_ext_worker_chats
        assertEquals(listOf("Hello doctor"), rows(rv).map { it.text(R.id.txt_chat_message) })
        db.getReference("chats_messages/$chatId/-k1/message").setValue("Hello doctor, the cow is sick")
        assertEquals(listOf("Hello doctor, the cow is sick"), rows(rv).map { it.text(R.id.txt_chat_message) })
        db.getReference("chats_messages/$chatId/-k1").setValue(null)
        // Deleting the message node removes its row, leaving none.
        assertEquals(0, rows(rv).size)

        chat.edt_chat_message.setText("Give medicine")
        chat.btn_send_chat_message.performClick()
        idle()
        // single() fails unless exactly one message exists, which holds because -k1 was deleted
        // above.
        val sent = (read("chats_messages/$chatId") as Map<*, *>).values.single() as Map<*, *>
        assertEquals(listOf("Give medicine", "doct1", ""), listOf(sent["message"], sent["user_id"], sent["file"]))
        assertEquals(listOf("Give medicine"), rows(rv).map { it.text(R.id.txt_chat_message) })
        val conv = read("chats_conversation/$chatId") as Map<*, *>
        // The conversation's last_key must equal the generated key of the sent message.
        assertEquals(listOf(chatId, "Give medicine", sent["key"]), listOf(conv["chat_id"], conv["last_message"], conv["last_key"]))
        assertEquals(listOf(true, true), listOf(read("chats_map/doct1/$chatId"), read("chats_map/user7/$chatId")))
        // The notification sits under the email with '.' replaced by ',', since realtime database
        // keys may not contain '.'. The stored email keeps its dots.
        val note = (read("notifications/farmer7@gmail,com") as Map<*, *>).values.single()
        assertEquals(mapOf("type" to "Notification", "title" to "Message From Jane Nakato", "message" to "Give medicine", "email" to "farmer7@gmail.com"), note)
        assertEquals("", chat.edt_chat_message.text.toString())
    }

    @Test
    fun attachmentsShowAndSendAnUploadedDocument() {
        val chat = openChat()
        val viewer = chat.files_viewer_container
        chat.btn_attachment.performClick()
        chat.container_photo.performClick()
        val png = File(app.cacheDir, "cow.png")
        // A real 4x4 PNG is written so the chosen image can be decoded and shown.
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pick = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        idle()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(viewer.visibility, chat.files_viewer_picture.visibility))
        chat.btn_remove_file.performClick()
        assertEquals(View.GONE, viewer.visibility)

        // The document is put in external storage so the file picker's list can offer it.
        val doc = File(Environment.getExternalStorageDirectory(), "lab-report.pdf").apply { writeText("%PDF-1.4 results") }
        chat.btn_attachment.performClick()
        chat.container_document.performClick()
        val picked = shadowOf(chat).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(FilePickerActivity::class.java, picked.intent).setup().get()
        val list = picker.findViewById<ListView>(android.R.id.list)
        // first() throws if the picker lists no file with this name.
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it) == doc.name }
        list.performItemClick(null, at, 0)
        shadowOf(chat).receiveResult(picked.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, doc.name), listOf(viewer.visibility, chat.files_viewer_text.visibility,
            chat.files_viewer_picture.visibility, chat.files_viewer_text.text.toString()))

        chat.edt_chat_message.setText("Lab results")
        chat.btn_send_chat_message.performClick()
        var sent: Map<*, *>? = null
        // The message with a file is only found after the upload's HTTP round trip, so the test
        // polls and looks it up by text, not by key.
        waitFor("the file's message") { sent = ((read("chats_messages/$chatId") as Map<*, *>).values.firstOrNull { (it as Map<*, *>)["message"] == "Lab results" } as Map<*, *>?); sent != null }
        val url = sent!!["file"] as String
        // Uploaded files are named counter-name, so a URL such as
        // .../mobileapp/files/1-lab-report.pdf matches. After sending, the viewer is hidden again.
        assertTrue(url, url.matches(Regex("https://livestock-app\\.example/mobileapp/files/.*lab-report\\.pdf")))
        assertEquals(View.GONE, viewer.visibility)
    }

    @Test
    fun voiceAndLanguageFillAndTranslateTheBox() {
        val chat = openChat()
        val box = chat.edt_chat_message
        val hint = chat.instruction_button
        val mic = chat.micButton
        chat.strLanguage.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Spinner position 1 is expected to be Swahili, as the label check below confirms.
        dialog.findViewById<Spinner>(R.id.spinner_language).setSelection(1)
        dialog.findViewById<View>(R.id.selectedButton).performClick()
        assertEquals("Swahili", chat.strLanguage.text.toString())

        // Pressing the mic changes the hint at once, before any idle.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals("Listening", hint.text.toString())
        idle()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello doctor"))
        })
        // The recognizer's first phrase fills the box untranslated.
        assertEquals("hello doctor", box.text.toString())
        // Translation then replaces it word by word from the server's Swahili list, with hello
        // becoming habari and doctor becoming daktari.
        waitFor("speech translated") { box.text.toString() == "habari daktari" }
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals("Hold to Speak", hint.text.toString())

        box.setText("good morning")
        chat.mBtnTranslate.performClick()
        // good becomes nzuri and morning becomes asubuhi.
        waitFor("translation") { box.text.toString() == "nzuri asubuhi" }

        // With the server stopped the translation request fails. The test waits for the progress
        // bar to hide and expects the text left as typed.
        server.stop()
        box.setText("thank you")
        chat.mBtnTranslate.performClick()
        waitFor("failed translation") { chat.pb_chat_messages.visibility == View.GONE }
        assertEquals("thank you", box.text.toString())
    }
}
