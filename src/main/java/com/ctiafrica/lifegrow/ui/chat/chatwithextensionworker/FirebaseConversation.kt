/*
 * Holds a conversation's id with its last message and that message's date-time.
 */
package com.ctiafrica.lifegrow.ui.chat.chatwithextensionworker

class FirebaseConversation(
    var chat_id: String? = null,
    var last_message: String? = null,
    var last_datetime: String? = null
)
