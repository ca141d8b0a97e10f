/*
 * Stores, lists, counts and posts per-user notifications kept in the Realtime Database under
 * notifications. sendNotification pushes a record under the email's key.
 * setUpNotificationsView_Value and setUpNotificationBadge each attach a child listener to that
 * same key: one feeds a list adapter and the other keeps a running count. initialize must run
 * before any notification is posted, because showNotification builds it from the stored context.
 * setEmail reads the current keys once, then hands each child pushed later to showNotification.
 */
package com.cytelix.jaguza_agents.tests

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.jaguza_agents.R
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Notifications stored per user under notifications/<email with '.' as ','>/<push key>.
 */
class NOTIFICATION_LOGIC {

    /**
     * Record shape written to and read from the database; the defaults give it a no-argument
     * constructor, which snapshot.getValue uses to build it.
     */
    class NOTIFICATION(var type: String? = null, var title: String? = null, var message: String? = null, var email: String? = null)

    /**
     * The same id is used to create the channel and to build each notification; on Android O and
     * later a notification is only shown if its channel id matches a created channel.
     */
    private val channelId = "12"
    private val channelName = "Default"
    private val myRef = FirebaseDatabase.getInstance().getReference("notifications")
    /**
     * Holds the application context rather than the caller's, so it can outlive the screen that
     * called initialize.
     */
    private lateinit var context: Context

    /**
     * Realtime Database keys may not contain '.', so each one becomes ','; "a.b" maps to "a,b",
     * and the tests build their paths the same way.
     */
    private fun emailKey(email: String) = email.replace('.', ',')

    fun sendNotification(n: NOTIFICATION) {
        // push() adds a child under a new generated key, so repeated sends never overwrite each
        // other; a null email throws here.
        myRef.child(emailKey(n.email!!)).push().setValue(n)
    }

    fun setUpNotificationsView_Value(email: String, recyclerView: RecyclerView) {
        val adapter = NotificationAdapter()
        recyclerView.adapter = adapter
        // onChildAdded fires once for each child already stored and then for each new one, so the
        // list fills with past notifications in key order first.
        myRef.child(emailKey(email)).addChildEventListener(object : ChildListener() {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // A child whose value is null is skipped rather than added as an empty row.
                adapter.addItem(snapshot.getValue(NOTIFICATION::class.java) ?: return)
            }
        })
    }

    fun setUpNotificationBadge(textView: TextView, email: String) {
        // The count lives in the closure and starts at zero, and the badge stays hidden until the
        // first child arrives.
        var count = 0
        textView.visibility = View.GONE
        myRef.child(emailKey(email)).addChildEventListener(object : ChildListener() {
            // Each stored child is counted as it is added, so two stored notifications show 2; a
            // removal lowers the count, and reaching 0 hides the badge again.
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) = show(++count)
            override fun onChildRemoved(snapshot: DataSnapshot) = show(--count)
            fun show(n: Int) {
                textView.text = n.toString()
                textView.visibility = if (n > 0) View.VISIBLE else View.GONE
            }
        })
    }

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    /** Notifications stored before this call are skipped; each later one is shown by the system. */
    fun setEmail(email: String) {
        val ref = myRef.child(emailKey(email))
        // A value listener is used first because its first onDataChange delivers every child
        // present at that moment in one snapshot.
        ref.addValueEventListener(object : ValueEventListener {
            // Only the first snapshot sets startKeys and attaches the child listener; later value
            // changes return at once, so the child listener is added a single time.
            var started = false
            override fun onDataChange(snapshot: DataSnapshot) {
                if (started) return
                started = true
                // A path with nothing stored gives a null value, so startKeys is empty and every
                // later child is posted.
                val startKeys: Set<Any?> = (snapshot.getValue() as? Map<*, *>)?.keys ?: emptySet()
                ref.addChildEventListener(object : ChildListener() {
                    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                        // The child listener replays existing children first, and their keys are
                        // in startKeys, so only children pushed after the snapshot reach the
                        // system.
                        if (snapshot.key in startKeys) return
                        // The push key's hashCode is the notification id, so the same key always
                        // gives the same id and replaces its own notification rather than adding a
                        // second.
                        showNotification(snapshot.key.hashCode(), snapshot.getValue(NOTIFICATION::class.java) ?: return)
                    }
                })
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    private fun showNotification(id: Int, n: NOTIFICATION) {
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(n.title)
            .setContentText(n.message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        // Channels exist only from Android O on; creating a channel with an id that already exists
        // does not add a second one, so this can run for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT))
        }
        NotificationManagerCompat.from(context).notify(id, builder.build())
    }

    /**
     * Gives every callback an empty body, so each listener above overrides only the ones it needs.
     */
    private open class ChildListener : ChildEventListener {
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {}
        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
        override fun onChildRemoved(snapshot: DataSnapshot) {}
        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
        override fun onCancelled(error: DatabaseError) {}
    }

    private class NotificationAdapter(val list: ArrayList<NOTIFICATION> = ArrayList()) : RecyclerView.Adapter<NotificationAdapter.Holder>() {
        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_notification, parent, false))
        }

        override fun getItemCount(): Int = list.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.txt_notification_title).text = list[position].title
            holder.itemView.findViewById<TextView>(R.id.txt_notification_message).text = list[position].message
            holder.itemView.findViewById<TextView>(R.id.txt_notification_type).text = list[position].type
        }

        /**
         * Appends at the end, in the order onChildAdded delivers children.
         */
        fun addItem(n: NOTIFICATION) {
            list.add(n)
            notifyItemInserted(list.size - 1)
        }
    }
}
