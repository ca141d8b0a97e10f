/*
 * Declines one appointment that arrives as JSON in the "appointment" intent extra. onCreate parses
 * it with Gson into objAppointment and shows its reason. btnDeclineAppointmentAction then writes
 * the declined status and the typed reason under that appointment's key in the top-level
 * "appointments" node. On success it opens a dialog that finishes the activity, and on failure it
 * shows a toast.
 */
package com.cytelix.jaguza_agents.appointments

import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.cytelix.jaguza_agents.R
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson

class DeclineAppointmentActivity : AppCompatActivity() {

    private var objAppointment: Appointment? = null
    val database = FirebaseDatabase.getInstance()
    val myRef = database.getReference("user")
    val myRefAppointments = database.getReference("appointments")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_decline_appointment)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Cancel Appointment"

            val gson = Gson()

            val extras: Bundle? = intent.extras
            // Gson returns null for a null string, so a missing extra leaves objAppointment null
            // and the reason text empty.
            objAppointment = gson.fromJson(extras?.getString("appointment"), Appointment::class.java)
            findViewById<TextView>(R.id.appointment_txt_reason).text = objAppointment?.reason
    }

    fun btnDeclineAppointmentAction(view: View) {
        // updateChildren writes only these two fields and leaves the rest of the appointment node
        // unchanged. The reason is sent exactly as typed, so an empty box writes an empty string.
        myRefAppointments.child(objAppointment!!.key).updateChildren(mapOf(
            "status_reason" to findViewById<EditText>(R.id.appointment_edt_status_reason).text.toString(),
            "status" to AppointmentStatus.DECLINED))
            .addOnSuccessListener {

                // Because the dialog cannot be cancelled, "Okay" is the only way out, and it
                // closes this screen.
                AlertDialog.Builder(this)
                    .setTitle("Declined Successfully")
                    .setPositiveButton("Okay") { _: DialogInterface?, _: Int -> finish() }
                    .setCancelable(false)
                    .create().show()
            } .addOnFailureListener {
                Toast.makeText(
                    this,
                    "Appointment Decline Not Sent",
                    Toast.LENGTH_SHORT
                ).show()
            }

    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                // Returning true marks the home press as handled, so super is not called for it.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
