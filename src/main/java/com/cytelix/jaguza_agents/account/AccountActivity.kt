/*
 * Shows the signed-in agent's stored profile and offers logout. onCreate reads the user from
 * UserPreferences, fills the name, contact, description and education views, and turns the HTML
 * description and education into plain text. The logout button calls btnLogoutAction, which clears
 * the logged-in flag and goes back to sign-in.
 */
package com.cytelix.jaguza_agents.account

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cytelix.jaguza_agents.R
import com.cytelix.jaguza_agents.SignInActivity
import com.cytelix.jaguza_agents.User
import com.cytelix.jaguza_agents.UserPreferences
import com.google.android.material.button.MaterialButton

class AccountActivity : AppCompatActivity() {
    lateinit var userPreferences: UserPreferences
    lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        userPreferences = UserPreferences(this)
        // The !! means this screen expects a stored user; if getUser returns null, this line
        // throws.
        user = userPreferences.getUser()!!
        findViewById<TextView>(R.id.agent_name).text = user.name
        findViewById<TextView>(R.id.agent_contact).text = user.telephone
        // FROM_HTML_MODE_LEGACY needs API 24 (N), so older devices use the one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.agent_description).text = Html.fromHtml(user.description, Html.FROM_HTML_MODE_LEGACY).toString().trim()
            findViewById<TextView>(R.id.agent_education).text = Html.fromHtml(user.education, Html.FROM_HTML_MODE_LEGACY).toString().trim()
        } else {
            findViewById<TextView>(R.id.agent_description).text = Html.fromHtml(user.description).toString().trim()
            findViewById<TextView>(R.id.agent_education).text = Html.fromHtml(user.education)
        }
        findViewById<MaterialButton>(R.id.logout).setOnClickListener { btnLogoutAction() }
    }

    /**
     * finishAffinity closes every activity in this task, so pressing back after logout cannot
     * return to the profile.
     */
    fun btnLogoutAction() {
        userPreferences.setUserLoggedIn(false)
        //go to sign in screen
        startActivity(Intent(this, SignInActivity::class.java))
        //destroy current
        this.finishAffinity()
    }
}
