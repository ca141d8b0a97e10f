/*
 * Shows a single chat conversation stored in Firebase Realtime Database and lets the user send
 * typed text, an uploaded file link, or dictated and translated text. onCreate builds the current
 * user's id, registers the chat for both participants in chats_map, and mirrors the chats_messages
 * child into the adapter through a ChildEventListener until onDestroy removes it. The send button
 * goes through uploadFile when an attachment is picked, and otherwise straight to sendChatMessage.
 * sendChatMessage writes the message, overwrites the chats_conversation summary and sends a
 * notification. configureTranslator links the language selector, speech recognizer and translator
 * to the message box, and it needs the layout to be set first.
 */
package com.cytelix.jaguza_agents.chats

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.cytelix.jaguza_agents.R
import com.cytelix.jaguza_agents.User
import com.cytelix.jaguza_agents.UserPreferences
import com.cytelix.jaguza_agents.chats.speechrecognizer.CD_LanguageSelector
import com.cytelix.jaguza_agents.chats.speechrecognizer.CD_LanguageSelectorListener
import com.cytelix.jaguza_agents.chats.speechrecognizer.CD_SpeechRecognizer
import com.cytelix.jaguza_agents.chats.speechrecognizer.CD_SpeechRecognizerListener
import com.cytelix.jaguza_agents.tests.NOTIFICATION_LOGIC
import com.cytelix.speechtotext.speechrecognizer.CD_TextTranslator
import com.cytelix.speechtotext.speechrecognizer.CD_TextTranslatorListener
import com.ctiafrica.lifegrow.ui.chat.chatwithextensionworker.FirebaseChat
import com.ctiafrica.lifegrow.ui.chat.chatwithextensionworker.FirebaseChatAdapter
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import java.util.Locale

import kotlinx.android.synthetic.main.activity_firebase_chat.*

import org.joda.time.DateTime
import org.json.JSONObject

class FirebaseChatActivity : AppCompatActivity() {
    private val TAG = "FirebaseChatActivity"
    var notification = NOTIFICATION_LOGIC()

    private lateinit var userPreferences: UserPreferences
    private lateinit var adapter: FirebaseChatAdapter

    private var user: User? = null
    private var chat_id: String? = null
    private var other_userID: String? = null

    val database = FirebaseDatabase.getInstance()
    val myRefUsers = database.getReference("user")
    var myRefChatMap = database.getReference("chats_map")
    var myRefChats = database.getReference("chats_conversation")
    val myRef = database.getReference("chats_messages")

    private lateinit var attachmentImp: AttachmentImplementation
    private lateinit var userID: String
    private lateinit var messagesRef: DatabaseReference
    private lateinit var messagesListener: ChildEventListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firebase_chat)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //get current user
        userPreferences = UserPreferences(this)
        user = userPreferences.getUser()
        // The id is the first four characters of the trimmed user type, lower-cased, followed by
        // the user id. For example, type "Farmer" with id 12 gives "farm12". The trimmed type must
        // have at least four characters.
        userID = with(userPreferences.getUserType()!!.trim()) {
            substring(0,4).toLowerCase(Locale.ROOT) + user?.id
        }

        chat_id = intent.extras?.getString("chat_id")

        // The other participant's id is found by removing the colons and then this user's id from
        // chat_id. For example, "farm12:user7" becomes "farm12user7" and then "user7".
        other_userID = chat_id?.replace(":","")?.replace(userID,"")
        supportActionBar?.title = other_userID

        //load messages
        adapter = FirebaseChatAdapter(this, userID = userID)
        rv_ext_worker_chats.adapter = adapter
        pb_chat_messages.visibility = GONE

        //save chat map
        myRefChatMap.child(userID).child(chat_id!!).setValue(true)
        myRefChatMap.child(other_userID!!).child(chat_id!!).setValue(true)

        //listen for chat messages
        messagesRef = myRef.child(chat_id!!)
        // Mirrors the chat_messages node into the adapter until this screen is destroyed. Moves and
        // cancellations are ignored.
        messagesListener = messagesRef.addChildEventListener(object : ChildEventListener {
            override fun onCancelled(error: DatabaseError) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            // The existing row is found with FirebaseChat equality through indexOf, replaced in
            // place, and only that row is redrawn.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                with(snapshot.getValue(FirebaseChat::class.java) ?: return) {
                    val index = adapter.list.indexOf(this)
                    adapter.list.set(index, this)
                    adapter.notifyItemChanged(index)
                }
            }

            // On attach, Firebase first delivers every existing message and then each new one, so
            // addItem fills the history and also receives messages this screen sends itself.
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                with(snapshot.getValue(FirebaseChat::class.java) ?: return) {
                    adapter.addItem(this)
                }
            }

            // The removed row is located by equality and removed from both the list and the view
            // at the same index, which keeps them aligned.
            override fun onChildRemoved(snapshot: DataSnapshot) {
                with(snapshot.getValue(FirebaseChat::class.java) ?: return) {
                    val index = adapter.list.indexOf(this)
                    adapter.list.removeAt(index)
                    adapter.notifyItemRemoved(index)
                }
            }
        })

        attachmentImp = AttachmentImplementation(this, overlay_container)
        //attachment
        btn_attachment.setOnClickListener { attachmentImp.showFilePicker() }

        //sendMessage
        btn_send_chat_message.setOnClickListener {
            // An empty file name marks a text-only message. With an attachment, sendChatMessage is
            // called later with the uploaded URL.
            if (attachmentImp.file != null)
                uploadFile()
            else
                sendChatMessage("")
        }

        configureTranslator()
    }


    /**
     * Translation always goes from myLanguageKey to the key picked in the selector. Both start as
     * English.
     */
    private var myLanguageKey = "en"
    private var selectedLanguageKey = "en"
    private var selectedLanguageValue = "English"

    private lateinit var cd_LanguageSelector: CD_LanguageSelector
    private lateinit var cd_TextTranslator :CD_TextTranslator
    private lateinit var cd_speechRecognizer: CD_SpeechRecognizer

    @SuppressLint("ClickableViewAccessibility")
    private fun configureTranslator() {
        //Language selector
        strLanguage.setText(selectedLanguageValue)

        // Every listener callback here is empty. The translator is given the message box and the
        // progress bar directly.
        cd_TextTranslator = CD_TextTranslator(this, object : CD_TextTranslatorListener {
            override fun onStarted() {

            }

            override fun onSuccess(translatedText: String?) {

            }

            override fun onCancelled() {

            }

            override fun onFailed() {

            }

            override fun onError(error: Error) {

            }
        }, edt_chat_message, pb_chat_messages)

        cd_speechRecognizer = CD_SpeechRecognizer(this, edt_chat_message, object : CD_SpeechRecognizerListener {
            // After recognition finishes, the text that is now in the message box is translated
            // into the selected language.
            override fun onResults(bundle: Bundle) {
                edt_chat_message.hint = "Type Here ..."
                cd_TextTranslator.translateText(myLanguageKey, selectedLanguageKey, edt_chat_message.text.toString())
            }

            override fun onBeginningOfSpeech() {}
        })

        cd_LanguageSelector = CD_LanguageSelector(this, object :CD_LanguageSelectorListener {
            // Only the target key and its label change here. myLanguageKey, the source language,
            // is never reassigned in this class.
            override fun onSelected(selectedKey: String, selectedLanguage: String, tag: String?) {
                selectedLanguageKey = selectedKey
                selectedLanguageValue = selectedLanguage
                strLanguage.setText(selectedLanguage)
            }
        })

        // Pressing the button starts listening and releasing it stops, so this is a hold-to-talk
        // control. Returning false leaves the event unconsumed.
        micButton.setOnTouchListener { _, event ->
            Log.d(TAG, "onCreate: ")

            if (event.action == MotionEvent.ACTION_UP) {
                instruction_button.text = "Hold to Speak"
                cd_speechRecognizer.stopListening()
            }

            if (event.action == MotionEvent.ACTION_DOWN) {
                instruction_button.text = "Listening"
                cd_speechRecognizer.startListening()
            }
            false
        }

        mBtnTranslate.setOnClickListener {
            cd_TextTranslator.translateText(myLanguageKey, selectedLanguageKey, edt_chat_message.text.toString())
        }

        //speak
        mContainerVoice.visibility = View.GONE
        // Toggles the voice panel. The keyboard is hidden only when the panel opens.
        mBtnVoice.setOnClickListener {view->
            mContainerVoice.visibility = if (mContainerVoice.visibility == GONE){
                hideKeyboardFrom(this,view)
                View.VISIBLE
            } else GONE
        }
    }

    /**
     * Asks the input method service to close the soft keyboard for the window of the given view.
     * Flag 0 means no special hide options.
     */
    fun hideKeyboardFrom(context: Context, view: View) {
        val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Both fields are lateinit and are set in onCreate, so this depends on onCreate having
     * completed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Releases the recognizer and the messages listener together with the activity.
        cd_speechRecognizer.destroy()
        messagesRef.removeEventListener(messagesListener)
    }

    /**
     * The View parameter is unused. It is there so the method matches a click-handler signature.
     */
    fun showLanguagePicker(view: View) {
        cd_LanguageSelector.pickLanguage()
    }

    private fun uploadFile() {
        // The progress dialog is closed on both outcomes. On error the attachment is kept, so
        // pressing send again retries the upload.
        ProgressDialog(this).also { progressDialog ->
            progressDialog.setMessage("Sending Message")
            progressDialog.show()
            AndroidNetworking.upload("https://livestock-app.example/mobileapp/chat/upload_chat_file.php")
                .addMultipartFile("file", attachmentImp.file)
                .build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String) {
                        progressDialog.dismiss()
                        // The server's JSON reply must contain "url". That URL becomes the
                        // message's file field, and the attachment is cleared only after that.
                        sendChatMessage(JSONObject(response).getString("url"))
                        attachmentImp.removeFile()
                    }

                    override fun onError(anError: ANError) {
                        progressDialog.dismiss()
                        Toast.makeText(this@FirebaseChatActivity, "Message Not Sent", Toast.LENGTH_SHORT).show()
                    }
                })
        }
    }

    /**
     * The key comes from push(), which generates it on the client and orders it by time, so
     * messages sort by creation. The text is read from the box at call time, and the timestamp is
     * Joda's ISO-8601 string.
     */
    private fun sendChatMessage(file_name: String) {
        pb_chat_messages.visibility = VISIBLE
        //save in database
        val key = messagesRef.push().key
        val chat = FirebaseChat(
            key,
            edt_chat_message.text.toString(),
            DateTime().toString(),
            userID,
            file_name
        )
        // The box is cleared only after a successful write, so a failed message keeps its text for
        // another attempt.
        messagesRef.child(key!!).setValue(chat).addOnSuccessListener {
            pb_chat_messages.visibility = GONE
            clearMessage()
        }.addOnFailureListener {
            pb_chat_messages.visibility = GONE
            Toast.makeText(this, "Message Not Sent", Toast.LENGTH_SHORT).show()
        }

        //save cts
        myRefChats.child(chat_id!!).setValue(hashMapOf(
            "chat_id" to chat_id,
            "last_message" to chat.message,
            "last_datetime" to chat.date_time,
            "last_user" to chat.user_id,
            "last_file" to chat.file,
            "last_key" to chat.key
        ))
        // The recipient is built by stripping "user" from other_userID. For example, "user7"
        // yields 7, which is inserted into a fixed address pattern.
        notification.sendNotification(
            NOTIFICATION_LOGIC.NOTIFICATION(
                "Notification",
                "Message From ${user?.name}",
                chat.message,
                "farmer${other_userID?.replace("user","")}@gmail.com"
            )
        )
    }

    private fun clearMessage() {
        edt_chat_message.setText("")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow behaves like the back button. The superclass still receives the item
        // afterwards.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
