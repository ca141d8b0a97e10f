package com.ctiafrica.lifegrow.ui.chat.chatwithextensionworker

/**
 * Two chats are equal when their keys are, so a message read again after an edit finds its row.
 */
class FirebaseChat(
    var key: String? = null,
    var message: String? = null,
    var date_time: String? = null,
    var user_id: String? = null,
    var file: String? = null
) {
    override fun equals(other: Any?) = other is FirebaseChat && other.key == key

    override fun hashCode() = key.hashCode()
}
