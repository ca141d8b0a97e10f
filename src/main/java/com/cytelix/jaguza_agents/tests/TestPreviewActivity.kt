/*
 * Shows the stored user's notifications in a RecyclerView by passing the user's email to
 * NOTIFICATION_LOGIC. It works like NotificationsActivity but without action bar setup or up
 * navigation.
 */
package com.cytelix.jaguza_agents.tests

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.jaguza_agents.R
import com.cytelix.jaguza_agents.UserPreferences

class TestPreviewActivity : AppCompatActivity() {
    private lateinit var userPreferences: UserPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_preview)
        userPreferences = UserPreferences(this)
        // Throws if no user is stored or the email is null, so this needs a signed-in user.
        val userEmail = userPreferences.getUser()?.email!!

        val nl = NOTIFICATION_LOGIC()
        val rvPreview = findViewById<RecyclerView>(R.id.rv_notification_preview)
        nl.setUpNotificationsView_Value(userEmail,rvPreview)

    }
}
