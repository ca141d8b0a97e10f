/*
 * Screen that lists the stored user's notifications, with an up arrow in the action bar. onCreate
 * reads the user's email and hands it, together with the RecyclerView, to NOTIFICATION_LOGIC,
 * which fills the list.
 */
package com.cytelix.jaguza_agents.tests

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.jaguza_agents.R
import com.cytelix.jaguza_agents.UserPreferences

class NotificationsActivity : AppCompatActivity() {

    private lateinit var userPreferences: UserPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        supportActionBar?.title="Notification"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        userPreferences = UserPreferences(this)
        val nl = NOTIFICATION_LOGIC()
        // The !! throws if no user is stored or the user has no email, so this screen needs a
        // signed-in user.
        val userEmail = userPreferences.getUser()?.email!!
        val rvPreview = findViewById<RecyclerView>(R.id.rv_notification_preview)
        nl.setUpNotificationsView_Value(userEmail,rvPreview)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the screen and returns to the previous one. Every item, including
        // home, is still passed on to the superclass.
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }

        }
        return super.onOptionsItemSelected(item)
    }

}
