/*
 * Binds a list of appointment keys to rows that keep in step with the database. Each bind listens
 * on appointments/<key>. When the appointment arrives, it fills the row's texts and listens on
 * user/<user_id> for the client's name. It also sets the accept and decline buttons to open the
 * matching activity with the appointment as Gson JSON. The adapter stores only keys, which come
 * from the constructor, changeList, addItems or addItem; row content comes from the listeners.
 */
package com.cytelix.jaguza_agents.appointments

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.jaguza_agents.ListeningHolder
import com.cytelix.jaguza_agents.R
import com.cytelix.jaguza_agents.chats.FirebaseUser
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson

class AppointmentAdapter(
    val context: Context,
    var list: MutableList<String> = ArrayList()
) : RecyclerView.Adapter<AppointmentAdapter.AppointmentHolder>() {
    /**
     * This is set in onAttachedToRecyclerView, and addItems uses it, so calling addItems before
     * the adapter is attached throws.
     */
    private lateinit var mRecyclerView: RecyclerView
    class AppointmentHolder(itemView: View) : ListeningHolder(itemView)

    val database = FirebaseDatabase.getInstance()
    val myRef: DatabaseReference = database.getReference("user")
    val myRefAppointments: DatabaseReference = database.getReference("appointments")

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppointmentHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.single_appointment, parent, false)
        return AppointmentHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onViewRecycled(holder: AppointmentHolder) = holder.stopListening()

    override fun onBindViewHolder(holder: AppointmentHolder, position: Int) {
        // This pairs with onViewRecycled: a holder reused for a new position calls stopListening
        // before it listens to the new key.
        holder.stopListening()
        holder.listen("appointment", myRefAppointments.child(list[position]), object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A node with no data gives null, and the row is then left as it was.
                val objAppointment = snapshot.getValue(Appointment::class.java) ?: return
                holder.listen("user", myRef.child(objAppointment.user_id), object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        val objUser = snapshot.getValue(FirebaseUser::class.java) ?: return
                        // Example: first_name "Ann" with last_name null shows "Ann  ", because the
                        // fallback leaves both spaces.
                        holder.itemView.findViewById<TextView>(R.id.appointment_txt_user_name).text =
                        "${objUser.first_name} ${objUser.last_name ?: ""} "
                    }

                    override fun onCancelled(error: DatabaseError) {
                    }
                })
                holder.itemView.findViewById<TextView>(R.id.appointment_txt_reason).text = objAppointment.reason
                holder.itemView.findViewById<TextView>(R.id.appointment_txt_description).text = objAppointment.description
                holder.itemView.findViewById<TextView>(R.id.appointment_txt_status).text = objAppointment.status
                holder.itemView.findViewById<TextView>(R.id.appointment_txt_date).text = objAppointment.date
                holder.itemView.findViewById<TextView>(R.id.appointment_txt_time).text = objAppointment.time

                // Both buttons show only when the status is "pending". When either activity
                // changes the status, this listener runs again and hides them.
                holder.itemView.findViewById<ExtendedFloatingActionButton>(R.id.appointment_btn_accept).visibility = if(objAppointment.status == AppointmentStatus.PENDING) View.VISIBLE else View.GONE
                holder.itemView.findViewById<ExtendedFloatingActionButton>(R.id.appointment_btn_decline).visibility = if(objAppointment.status != AppointmentStatus.PENDING) View.GONE else View.VISIBLE
                // Each click serialises the appointment from the current snapshot, including its
                // key, which AcceptAppointmentActivity uses as the child to update.
                holder.itemView.findViewById<ExtendedFloatingActionButton>(R.id.appointment_btn_decline).setOnClickListener {
                    context.startActivity(
                        Intent(context, DeclineAppointmentActivity::class.java)
                            .putExtra("appointment", Gson().toJson(objAppointment))
                    )
                }

                holder.itemView.findViewById<ExtendedFloatingActionButton>(R.id.appointment_btn_accept).setOnClickListener {
                    context.startActivity(
                        Intent(context, AcceptAppointmentActivity::class.java)
                            .putExtra("appointment", Gson().toJson(objAppointment))
                    )
                }
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })


    }

    /**
     * This swaps the list reference without copying, so later addItems and addItem calls change
     * the caller's list; the full refresh rebinds every visible row.
     */
    fun changeList(newList: MutableList<String>){
        list = newList
        notifyDataSetChanged()
    }

    /**
     * Example: with 3 keys and 2 new ones, positions 3 and 4 are announced as inserted and the
     * view scrolls to position 4.
     */
    fun addItems(newSubList: List<String>){
        val positionStart = list.size
        list.addAll(newSubList)
        notifyItemRangeInserted(positionStart, newSubList.size)
        mRecyclerView.scrollToPosition(list.size-1)
    }

    fun addItem(key: String?){
        // Null keys are skipped; a duplicate key is added again and gets its own row.
        if(key == null) return
        list.add(key)
        notifyItemInserted(list.size-1)
    }
}
