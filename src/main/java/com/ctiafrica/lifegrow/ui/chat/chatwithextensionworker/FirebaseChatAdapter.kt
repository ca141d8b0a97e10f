/*
 * Lists chat messages in a RecyclerView and appends new ones at the bottom. Each row's side and
 * bubble colour come from comparing the message's user_id with userID, and the message text, time
 * and an optional file label fill the row's text views. addItem adds to the adapter's list,
 * notifies the insert and scrolls the attached RecyclerView to the new last row. That scroll only
 * happens once onAttachedToRecyclerView has stored the view.
 */
package com.ctiafrica.lifegrow.ui.chat.chatwithextensionworker

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.jaguza_agents.R

/**
 * The agent's own messages (user_id == userID) sit on the right in green, the other side's on the
 * left in white.
 */
class FirebaseChatAdapter(
    val context: Context,
    var list: MutableList<FirebaseChat> = ArrayList(),
    val userID: String
) : RecyclerView.Adapter<FirebaseChatAdapter.FirebaseChatHolder>() {
    class FirebaseChatHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    /**
     * Stays null until the adapter is attached, and while it is null addItem still inserts the row
     * but does not scroll.
     */
    private var mRecyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FirebaseChatHolder {
        return FirebaseChatHolder(LayoutInflater.from(context).inflate(R.layout.row_firebase_chat, parent, false))
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: FirebaseChatHolder, position: Int) {
        val chat = list[position]
        // userID is never null, so a message with a null user_id is drawn as the other side's.
        val mine = chat.user_id == userID
        (holder.itemView as LinearLayout).gravity = if (mine) Gravity.END else Gravity.START
        holder.itemView.findViewById<View>(R.id.chat_bubble).setBackgroundColor(Color.parseColor(if (mine) "#DCF8C6" else "#FFFFFF"))
        holder.itemView.findViewById<TextView>(R.id.txt_chat_message).text = chat.message
        holder.itemView.findViewById<TextView>(R.id.txt_chat_time).text = chat.date_time
        with(holder.itemView.findViewById<TextView>(R.id.txt_chat_file)) {
            text = chat.file
            // Visibility is set on every bind, both ways, so a recycled row that showed a file
            // label hides it for a message without one.
            visibility = if (chat.file.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    fun addItem(chat: FirebaseChat) {
        list.add(chat)
        // After the add, the new message sits at size - 1, so with three messages the insert and
        // the scroll both use index 2.
        notifyItemInserted(list.size - 1)
        mRecyclerView?.scrollToPosition(list.size - 1)
    }
}
