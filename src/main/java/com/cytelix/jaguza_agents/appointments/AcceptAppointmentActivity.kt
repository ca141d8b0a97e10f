/*
 * Lets an agent confirm an appointment that arrives as JSON. onCreate parses the "appointment"
 * extra with Gson and shows its date, time, description and reason, with date and time editable.
 * btnAcceptAppointmentNow writes the edited date and time, a status reason and the confirmed
 * status to that appointment's node under "appointments". It then shows a dialog that cannot be
 * cancelled, whose button closes the screen; on failure it shows a toast.
 */
package com.cytelix.jaguza_agents.appointments

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.cytelix.jaguza_agents.R
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson

class AcceptAppointmentActivity : AppCompatActivity() {
    private var objAppointment: Appointment? = null
    val database = FirebaseDatabase.getInstance()
    val myRef: DatabaseReference = database.getReference("user")
    val myRefAppointments: DatabaseReference = database.getReference("appointments")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accept_appointment)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Accept Appointment"

        val gson = Gson()
        val extras = intent.extras
        // A missing extra passes a null string to fromJson, which returns null, so objAppointment
        // stays null and the views get null text.
        objAppointment = gson.fromJson(extras?.getString("appointment"), Appointment::class.java)
        findViewById<EditText>(R.id.appointment_txt_date).setText(objAppointment?.date)
        findViewById<EditText>(R.id.appointment_txt_time).setText(objAppointment?.time)
        findViewById<TextView>(R.id.appointment_txt_description).text = objAppointment?.description
        findViewById<TextView>(R.id.appointment_txt_reason).text = objAppointment?.reason
    }

    fun btnAcceptAppointmentNow(view: View){
        // updateChildren changes only these four keys, so reason, description, user_id and
        // doctor_id keep their stored values.
        val updates = mapOf<String, Any>(
            "date" to findViewById<EditText>(R.id.appointment_txt_date).text.toString(),
            "time" to findViewById<EditText>(R.id.appointment_txt_time).text.toString(),
            "status_reason" to findViewById<EditText>(R.id.appointment_txt_status_reason).text.toString(),
            "status" to AppointmentStatus.CONFIRMED,
        )
        // The key comes from the JSON extra; if parsing gave null, the !! throws before anything
        // is written.
        myRefAppointments.child(objAppointment!!.key).updateChildren(updates)
            .addOnSuccessListener {
                val bld = AlertDialog.Builder(this)
                bld.setTitle("ACCEPT Successful")
                bld.setPositiveButton("Okay"){ _, _ ->
                    finish()
                }.setCancelable(false).create().show()

            }.addOnFailureListener {
                Toast.makeText(this, "Appointment Decline Not Sent", Toast.LENGTH_SHORT).show()
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow acts like back and closes this screen.
        if (item.itemId == android.R.id.home) {
            this.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
