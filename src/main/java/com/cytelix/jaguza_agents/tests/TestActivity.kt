/*
 * On launch, builds one NOTIFICATION from fixed text, the current time and the stored user's
 * email, and hands it to sendNotification.
 */
package com.cytelix.jaguza_agents.tests

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cytelix.jaguza_agents.R
import com.cytelix.jaguza_agents.UserPreferences
import org.joda.time.DateTime

class TestActivity : AppCompatActivity() {
    private lateinit var userPreferences: UserPreferences
    var notification = NOTIFICATION_LOGIC()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        userPreferences = UserPreferences(this)
        // Throws if no user or email is stored.
        val userEmail = userPreferences.getUser()?.email!!
        // Putting DateTime.now() in the message makes each launch's text different from the last.
        notification.sendNotification(NOTIFICATION_LOGIC.NOTIFICATION("Alert","Testing 1","Message 1 ${DateTime.now()}",userEmail))
    }
}
