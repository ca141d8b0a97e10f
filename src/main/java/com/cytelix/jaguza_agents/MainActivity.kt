/*
 * Home dashboard for a signed-in user, built from the user stored in `UserPreferences`. On create,
 * it sets up `NOTIFICATION_LOGIC` with the user's email and wires cards and a button to other
 * screens. It also posts the device's Firebase token to the server. The Firebase database
 * references are obtained in `init`, at construction time, before `onCreate` runs.
 */
package com.cytelix.jaguza_agents

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.cytelix.jaguza_agents.account.AccountActivity
import com.cytelix.jaguza_agents.appointments.AppointmentsActivity
import com.cytelix.jaguza_agents.chats.ChatsActivity
import com.cytelix.jaguza_agents.tests.NOTIFICATION_LOGIC
import com.cytelix.jaguza_agents.tests.NotificationsActivity
import com.cytelix.jaguza_agents.tests.TestActivity
import com.cytelix.jaguza_agents.tests.TestPreviewActivity
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.google.android.material.card.MaterialCardView
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId

class MainActivity : AppCompatActivity() {

    var database: FirebaseDatabase
    var myRef : DatabaseReference
    var myRefChatMap : DatabaseReference
    private lateinit var userPreferences: UserPreferences
    private lateinit var notification: NOTIFICATION_LOGIC

    /**
     * Runs when the activity object is built, so both references already exist by the time
     * `onCreate` starts.
     */
    init {

        database = FirebaseDatabase.getInstance()
        this.myRef = database.getReference("user")
        this.myRefChatMap  = database.getReference("chats_map")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The notification helper must be initialized here before `setEmail` is called on it
        // further down.
        notification = NOTIFICATION_LOGIC()
        notification.initialize(this)

        setContentView(R.layout.activity_main)

        userPreferences = UserPreferences(this)

        supportActionBar?.title = "Welcome!"
        supportActionBar?.subtitle = userPreferences.getUser()?.name

        // The `!!` means this screen expects a saved user with a non-null email. Otherwise this
        // line throws and `onCreate` stops.
        notification.setEmail(userPreferences.getUser()?.email!!)

        findViewById<MaterialCardView>(R.id.appointments_card)
            .setOnClickListener {
                startActivity(Intent(this, AppointmentsActivity::class.java))
            }

        findViewById<MaterialCardView>(R.id.chat_room_card)
            .setOnClickListener {
                startActivity(Intent(this, ChatsActivity::class.java))
            }

        findViewById<MaterialCardView>(R.id.account_card)
            .setOnClickListener {
                startActivity(Intent(this, AccountActivity::class.java))
            }

        // Runs on every `onCreate`, so each time the activity is recreated the token is posted
        // again.
        updateFirebaseToken()


        //notification card
        NOTIFICATION_LOGIC().setUpNotificationBadge(findViewById<TextView>(R.id.mTxtBadge), userPreferences.getUser()?.email!!)
        // The badge above is driven by a new `NOTIFICATION_LOGIC` instance, not by the initialized
        // field. This card opens the notifications list.
        findViewById<MaterialCardView>(R.id.notifications_card)
                .setOnClickListener {
                    startActivity(Intent(this, NotificationsActivity::class.java))
                }

        // The same button has two actions: a tap opens `TestActivity`, and a long press opens
        // `TestPreviewActivity`.
        findViewById<Button>(R.id.mTest)
                .setOnClickListener {
                    startActivity(Intent(this, TestActivity::class.java))
                }

        findViewById<Button>(R.id.mTest)
                .setOnLongClickListener {
                    startActivity(Intent(this, TestPreviewActivity::class.java))
                    // Returning true consumes the long press, so a click is not also delivered.
                    true
                }
    }

    /**
     * Sends the stored user's id and the current Firebase instance token as form fields. Both
     * callbacks are empty, so neither a success nor a failure changes anything on screen.
     */
    fun updateFirebaseToken(){
        AndroidNetworking.post("https://livestock-app.example/mobileapp/api/update_2019_December/update_firebase_token_doctor.php")
            .addBodyParameter("id", userPreferences.getUser()?.id)
            .addBodyParameter("token", FirebaseInstanceId.getInstance().token)
            .build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String) {
                }

                override fun onError(anError: ANError) {
                }
            })
    }

    fun gotoChat(view: View) {

    }
}
