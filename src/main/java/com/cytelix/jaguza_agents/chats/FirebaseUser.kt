/*
 * Holds a user's database key, names, email and phone number.
 */
package com.cytelix.jaguza_agents.chats

class FirebaseUser(
    var key: String? = null,
    var first_name: String? = null,
    var last_name: String? = null,
    var email: String? = null,
    var phone_number: String? = null
)
