/*
 * Stores the signed-in agent in a private SharedPreferences file named "user": the User as a Gson
 * JSON string, a logged-in flag and the agent type. Every setter writes through one shared editor
 * and commits with apply, so the writes are asynchronous.
 */
package com.cytelix.jaguza_agents

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class UserPreferences(val context: Context) {
    val KEY_USER = "user"
    val KEY_USER_LOGGED_IN = "user_logged_in"
    val KEY_USER_TYPE = "user_type"
    val prefs: SharedPreferences = context.getSharedPreferences(KEY_USER, Context.MODE_PRIVATE)
    val editor: SharedPreferences.Editor = prefs.edit()

    fun saveUser(user: User?) {
        val json = Gson().toJson(user)
        editor.putString(KEY_USER, json).apply()
    }

    fun getUser() : User? {
        val json = prefs.getString(KEY_USER, null)
        // Returns null when nothing has been saved, because Gson gives null for a null JSON
        // string.
        return Gson().fromJson(json, User::class.java)
    }

    fun setUserLoggedIn(status: Boolean) {
        editor.putBoolean(KEY_USER_LOGGED_IN, status).apply()
    }

    fun isUserLoggedIn() : Boolean {
        return prefs.getBoolean(KEY_USER_LOGGED_IN, false)
    }

    fun setUserType(userType: String?) {
        editor.putString(KEY_USER_TYPE, userType).apply()
    }

    fun getUserType() : String? {
        return prefs.getString(KEY_USER_TYPE, null)
    }
}
