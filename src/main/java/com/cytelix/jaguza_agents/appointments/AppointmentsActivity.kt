/*
 * Shows the stored user's appointment requests in a list by listening to an "appointments" child
 * in the Firebase "user" tree. onCreate reads the user and user type from UserPreferences, builds
 * the node key, and attaches a ChildEventListener whose onChildAdded passes each child key to
 * AppointmentAdapter and switches the empty view. onDestroy removes that listener and detaches the
 * adapter. appointmentsRef and appointmentsListener are lateinit and set only in onCreate, so
 * onDestroy depends on onCreate having reached those assignments.
 */
package com.cytelix.jaguza_agents.appointments

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.jaguza_agents.R
import com.cytelix.jaguza_agents.User
import com.cytelix.jaguza_agents.UserPreferences
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class AppointmentsActivity : AppCompatActivity() {
    private lateinit var adapter: AppointmentAdapter
    private var user: User? = null
    private lateinit var userPreferences: UserPreferences
    private lateinit var appointmentsRef: DatabaseReference
    /**
     * Keeps the instance returned by addChildEventListener so onDestroy can remove exactly that
     * listener.
     */
    private lateinit var appointmentsListener: ChildEventListener

    val database = FirebaseDatabase.getInstance()
    val myRef = database.getReference("user")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointments)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Appointment Requests"
        // Shown until onChildAdded adds the first appointment.
        findViewById<LinearLayout>(R.id.empty_appointments).visibility = View.VISIBLE
        adapter = AppointmentAdapter(this)
        findViewById<RecyclerView>(R.id.rv_appointments).adapter = adapter
        userPreferences = UserPreferences(this)
        user = userPreferences.getUser()
        // The key built below needs a non-null user type of at least four characters once trimmed;
        // for example, a type of " Agent" with id 7 gives "agen7".
        var userType = userPreferences.getUserType()
        // Node key: first four letters of the user type (lowercase) followed by the user id
        val userKey = userType?.trim()?.substring(0, 4)!!.lowercase() + user?.id
        // onChildAdded fires once for each existing child, then again for each later addition.
        // Only the child key reaches the adapter. The listener is removed when this screen is destroyed.
        appointmentsRef = myRef.child(userKey).child("appointments")
        // Only additions are handled. Changes, removals, moves and cancellation are ignored, so
        // the list only grows while this screen is open.
        appointmentsListener = appointmentsRef.addChildEventListener(object : ChildEventListener{
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                Log.d("?>?>", "onChildAdded: $previousChildName")
                adapter.addItem(snapshot.key)
                // The check runs after addItem, so the empty view follows whatever adapter.list
                // holds once the new key has been offered.
                if (adapter.list.isEmpty()){
                    findViewById<LinearLayout>(R.id.empty_appointments).visibility = View.VISIBLE
                }else{
                    findViewById<LinearLayout>(R.id.empty_appointments).visibility = View.GONE
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildRemoved(snapshot: DataSnapshot) {

            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(error: DatabaseError) {

            }

        })


    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener comes off the same reference it was registered on. Without this, later
        // additions would still reach an adapter whose screen is gone.
        appointmentsRef.removeEventListener(appointmentsListener)
        // Recycles the rows, which stops their listeners too.
        findViewById<RecyclerView>(R.id.rv_appointments).adapter = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Nothing returns early here, so after onBackPressed the result of super is still
            // returned.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

}
