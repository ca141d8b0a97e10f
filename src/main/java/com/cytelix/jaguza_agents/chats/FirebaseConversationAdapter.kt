/*
 * Binds chat conversations to RecyclerView rows that show the other participant's name and the
 * chat's last message and time. Rows start with only a chat id; at bind time the adapter derives
 * the other user's key and, through the holder, listens on user/<key> and chats_conversation/<chat
 * id>. A tap opens FirebaseChatActivity with the chat id.
 */
package com.cytelix.jaguza_agents.chats

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.jaguza_agents.ListeningHolder
import com.cytelix.jaguza_agents.R
import com.ctiafrica.lifegrow.ui.chat.chatwithextensionworker.FirebaseConversation
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * addItem and addItems cast list to ArrayList; the default satisfies this, but changeList may
 * replace it with any List.
 */
class FirebaseConversationAdapter(val context: Context, var list : List<FirebaseConversation>  = ArrayList(), val myId : String?) : RecyclerView.Adapter<FirebaseConversationAdapter.FirebaseLastChatHolder>() {
    class FirebaseLastChatHolder(itemView: View) : ListeningHolder(itemView)
    private lateinit var mRecyclerView: RecyclerView
    val database = FirebaseDatabase.getInstance()
    val myRef = database.getReference("user")
    var myRefChats = database.getReference("chats_conversation")
    var myRefChatMap = database.getReference("chats_map")
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Stored for addItems, which scrolls it; calling addItems before attachment throws on this
        // lateinit field.
        mRecyclerView = recyclerView
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FirebaseLastChatHolder {
        return FirebaseLastChatHolder(LayoutInflater.from(context).inflate(R.layout.row_firebase_last_chat,parent,false))
    }

    override fun getItemCount(): Int { return list.size }
    override fun onViewRecycled(holder: FirebaseLastChatHolder) = holder.stopListening()
    override fun onBindViewHolder(holder: FirebaseLastChatHolder, position: Int) {
        // Stops whatever the holder was listening to before it listens for this position.
        holder.stopListening()
        // The other participant's key is the chat id without our own key and the separator
        var otherUserKey = list[position].chat_id!!.replace(myId!!,"").replace(":","")
        // For chat id "agen12:farm7" and myId "agen12", the key is "farm7"; every occurrence of
        // myId and of the colon is removed.
        holder.listen("user", myRef.child(otherUserKey),
            object: ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val otherUser = snapshot.getValue(FirebaseUser::class.java) ?: return
                    // With first_name "Ann" and no last_name this gives "Ann "; a null first_name
                    // prints "null", which replace removes.
                    holder.itemView.findViewById<TextView>(R.id.txt_name).text = ("${otherUser.first_name} ${otherUser.last_name ?: ""}").replace("null","")
                }
                override fun onCancelled(error: DatabaseError) {
                }
            })
        var chatId: String = list[position].chat_id!!
        holder.listen("conversation", myRefChats.child(chatId),
            object: ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    var conversation = snapshot.getValue(FirebaseConversation::class.java) ?: return
                    holder.itemView.findViewById<TextView>(R.id.txt_last_time).text = conversation.last_datetime
                    holder.itemView.findViewById<TextView>(R.id.txt_last_message).text = conversation.last_message
                }
                override fun onCancelled(error: DatabaseError) {
                }
            })

        holder.itemView.findViewById<TextView>(R.id.txt_token).text = list[position].chat_id

        holder.itemView.setOnClickListener {
            context.startActivity(Intent(context,FirebaseChatActivity::class.java).putExtra("chat_id", list[position].chat_id))
        }
    }
    fun changeList(newList: List<FirebaseConversation>) {
        list = newList
        // A new list reference makes every row rebind and attach its listeners again.
        notifyDataSetChanged()
    }
    fun addItems(newSubList: List<FirebaseConversation>) {
        val currentListLength = list.size
        (list as ArrayList).addAll(newSubList)
        // With three rows and two new items, rows 3 and 4 are reported inserted, then the view
        // scrolls to row 4.
        notifyItemRangeInserted(currentListLength,newSubList.size)
        mRecyclerView.scrollToPosition(list.size - 1)
    }
    fun addItem(firebaseConversation: FirebaseConversation) {
        (list as ArrayList).add(firebaseConversation)
        // The new index is size minus one, for example 3 after growing from three to four rows.
        notifyItemInserted((list.size - 1))
    }
}
