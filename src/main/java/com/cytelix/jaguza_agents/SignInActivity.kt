/*
 * Signs an agent in and remembers the session. On create, a stored logged-in flag skips straight
 * to MainActivity; otherwise the login field is prefilled with a country prefix and the sign-in
 * button posts login and password as form fields. Gson parses the string reply into LoginResponse.
 * A status_code of 200 stores the logged-in flag, the agent record and the agent type through
 * UserPreferences, then opens MainActivity; any other code shows the server's status_message. The
 * button label tracks progress: waiting, success or try again.
 */
package com.cytelix.jaguza_agents

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_sign_in.*

class SignInActivity : AppCompatActivity() {

    // class vars
    lateinit var userPrefs: UserPreferences


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        // init data
        userPrefs = UserPreferences(this)
        // A saved sign-in goes straight on to the home screen.
        if (userPrefs.isUserLoggedIn()) {
            // finish and return keep the sign-in screen off the back stack and stop the views
            // below from being wired up.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        // views
        btn_apply.setOnClickListener {
            startActivity(Intent(this, ApplyActivity::class.java))
        }

        edt_login.setText("+256")
        btn_sign_in.setOnClickListener {
            val login = edt_login.text.toString()
            val password = edt_password.text.toString()

            // check for data
            if (login.isNotEmpty() && password.isNotEmpty()) {
                btn_sign_in.text = "Please wait..."
                val url = "https://agents.example/mobileapp/agent/agent_sign_in.php"
                AndroidNetworking.post(url)
                    .addBodyParameter("login", login)
                    .addBodyParameter("password", password)
                    .build()
                    .getAsString(object : StringRequestListener {
                        override fun onResponse(response: String?) {
                            Log.d("?>?>", "onResponse")

                            var data = Gson().fromJson(response, LoginResponse::class.java)
                            if (data.status_code == 200) {
                                btn_sign_in.text = "Success!"

                                // save details
                                userPrefs.setUserLoggedIn(true)
                                // Each write is applied asynchronously through UserPreferences,
                                // and the logged-in flag stored here is what onCreate checks on
                                // the next launch.
                                userPrefs.saveUser(data.agent)
                                userPrefs.setUserType(data.agent_type)

                                // go to home screen
                                startActivity(Intent(this@SignInActivity, MainActivity::class.java))
                                finish()
                            } else {
                                btn_sign_in.text = "Try Again"
                                Toast.makeText(this@SignInActivity, data.status_message, Toast.LENGTH_SHORT).show()
                            }
                        }

                        // Any request failure lands here, not only a lost connection, and it shows
                        // the same message.
                        override fun onError(anError: ANError?) {
                            btn_sign_in.text = "Try Again"
                            Toast.makeText(this@SignInActivity, "No Internet Connection", Toast.LENGTH_SHORT).show()
                        }
                    })
            } else {
                Toast.makeText(this, "Is Empty", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
