/*
 * Shows the signed-in user's chats from Firebase Realtime Database. On creation it builds the
 * user's key from the stored user type and id, writes the user's profile fields under user/<key>,
 * and attaches the list adapter. It then listens on chats_map/<key> and turns each child key into
 * a conversation row, which the adapter fills in through its own listeners. onDestroy reads the
 * lateinit reference and listener that are set at the end of onCreate.
 */
package com.cytelix.jaguza_agents.chats

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.jaguza_agents.R
import com.cytelix.jaguza_agents.User
import com.cytelix.jaguza_agents.UserPreferences
import com.ctiafrica.lifegrow.ui.chat.chatwithextensionworker.FirebaseConversation
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class ChatsActivity : AppCompatActivity() {
    val database = FirebaseDatabase.getInstance()
    /**
     * Root of the per-user profile nodes; this user's profile is written to the child named by the
     * user key.
     */
    val myRef = database.getReference("user")
    var myRefChats = database.getReference("chats_conversation")
    /**
     * Per-user index of chats: each child key under chats_map/<user key> is taken as one chat id.
     */
    var myRefChatMap = database.getReference("chats_map")
    private lateinit var adapter: FirebaseConversationAdapter
    private  lateinit  var  _firebaseUserMe : FirebaseUser
    private lateinit var userPreferences: UserPreferences
    private var user: User? = null
    /**
     * Kept with chatMapListener so that onDestroy detaches exactly the listener this screen added.
     */
    private lateinit var chatMapRef: DatabaseReference
    private lateinit var chatMapListener: ChildEventListener
    /** Firebase CHATS Start
     *
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chats)

        // ActionBar
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Chat Room"

                /** Firebase Chat Start
                 *
                 */
            userPreferences = UserPreferences(this)
            user = userPreferences.getUser()
        // A null user type, or one shorter than four characters after trimming, throws when the
        // key is built below.
        var userType: String? = userPreferences.getUserType()

        // Key is the first four letters of the user type followed by the user id
        var userTypeKey = userType?.trim()?.substring(0, 4)!!.lowercase()
        // For example, type "Agent" and id 12 give "agen12"; a null id gives "agennull" through
        // the string template.
        var userkey = "$userTypeKey${user?.id}"

        // Only key, first_name, email and phone_number are set here; the other fields keep their
        // initial values.
        _firebaseUserMe = FirebaseUser()
        _firebaseUserMe.key = userkey
        _firebaseUserMe.first_name = user?.name
        _firebaseUserMe.email = user?.email
        _firebaseUserMe.phone_number = user?.telephone

            // The adapter needs this same key to strip it from chat ids and find the other
            // participant.
            adapter = FirebaseConversationAdapter(this, myId = userkey)
            val rvUserFirebaseLastChat = findViewById<RecyclerView>(R.id.rv_firebase_last_chat)
            rvUserFirebaseLastChat.adapter = adapter

        // Update user from shared preferences
        myRef.child(userkey).updateChildren(
            mapOf(
                "key" to _firebaseUserMe.key,
                "first_name" to _firebaseUserMe.first_name,
                "last_name" to _firebaseUserMe.last_name,
                "email" to _firebaseUserMe.email,
                "phone_number" to _firebaseUserMe.phone_number,
            )
        )


        /** CHAT MAP Start
         *
         */
        // Removed, with the rows' listeners, when this screen is destroyed.
        chatMapRef = myRefChatMap.child(userkey)
        // addChildEventListener returns the listener it was given, and that listener is stored for
        // removal in onDestroy.
        chatMapListener = chatMapRef
            .addChildEventListener(object: ChildEventListener {
                // Fires once for each chat id already under the map and again for each one added
                // later, so rows are appended in that order.
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    // call function for adding chats
                    Log.d("?>?>", "onChildAdded: ${previousChildName}" )
                    // Only chat_id is filled; the row's name, last message and time come from
                    // listeners the adapter attaches when binding.
                    val conversation = FirebaseConversation()
                conversation.chat_id = snapshot.key
                    adapter.addItem(conversation)
                }
                // Changes, removals and moves under the map leave the list as it is.
                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                }
                override fun onChildRemoved(snapshot: DataSnapshot) {
                }
                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                }
                override fun onCancelled(error: DatabaseError) {
                    // Reports a cancelled listen, such as a read the database rules refuse, to the
                    // user.
                    Toast.makeText(this@ChatsActivity, error.message, Toast.LENGTH_SHORT).show()
                }
            })

        }
        /** CHAT MAP END
         *
         */

    /**
     ** FIREBASE CHATS END
     */

    override fun onDestroy() {
        super.onDestroy()
        // Detaching the adapter makes RecyclerView recycle its rows, which runs onViewRecycled for
        // each one.
        chatMapRef.removeEventListener(chatMapListener)
        findViewById<RecyclerView>(R.id.rv_firebase_last_chat).adapter = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // After going back for the Up button, the superclass result is still returned, for this
        // item and every other.
        if (item.itemId == android.R.id.home) {
            // Respond to the action bar's Up button
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
