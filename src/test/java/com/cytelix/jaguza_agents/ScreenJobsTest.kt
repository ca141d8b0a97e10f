/*
 * Robolectric tests of the home screen, the account screen and the appointment screens. home signs
 * an agent in and opens MainActivity. appointments then writes one farmer, two appointments and
 * the doctor's index of appointment keys into the database before opening the list, so each
 * appointment test starts from that data. Small helpers read rows by position and view id, and
 * okay returns the latest dialog after checking that it is showing.
 */
package com.cytelix.jaguza_agents

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.jaguza_agents.account.AccountActivity
import com.cytelix.jaguza_agents.appointments.AcceptAppointmentActivity
import com.cytelix.jaguza_agents.appointments.AppointmentAdapter
import com.cytelix.jaguza_agents.appointments.AppointmentsActivity
import com.cytelix.jaguza_agents.appointments.DeclineAppointmentActivity
import com.cytelix.jaguza_agents.chats.ChatsActivity
import com.cytelix.jaguza_agents.tests.NotificationsActivity
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest : AppTest() {

    private fun home(): MainActivity {
        signIn()
        // No intent is given, so MainActivity starts as if opened directly, after signIn has saved
        // the agent.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /**
     * Builds one appointment record; tests compare whole stored maps against it, plus the fields a
     * screen changes.
     */
    private fun appointment(key: String, status: String) = mapOf("key" to key, "reason" to "Sick cow $key",
        "description" to "Not eating", "date" to "2024-05-01", "time" to "10:00", "status" to status,
        "user_id" to "user7", "doctor_id" to "doct1", "current_datetime" to "2024-04-30 09:00")

    /** Farmers' app data: a1 pending, a2 confirmed; opened from home. */
    private fun appointments(): AppointmentsActivity {
        val main = home()
        db.getReference("user/user7").setValue(mapOf("first_name" to "Okello", "last_name" to "Peter"))
        db.getReference("appointments/a1").setValue(appointment("a1", "pending"))
        db.getReference("appointments/a2").setValue(appointment("a2", "confirmed"))
        // The list follows the keys under this index and loads each appointment by its key, so
        // both the records and the index are written.
        db.getReference("user/doct1/appointments").setValue(mapOf("a1" to true, "a2" to true))
        main.findViewById<View>(R.id.appointments_card).performClick()
        return next(main, AppointmentsActivity::class.java)
    }

    /**
     * getChildAt counts rows on screen, not adapter positions, so index 0 is the first visible
     * row.
     */
    private fun row(a: Activity, i: Int) = a.findViewById<RecyclerView>(R.id.rv_appointments).getChildAt(i)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun shown(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE

    private fun okay(): AlertDialog = (ShadowDialog.getLatestDialog() as AlertDialog).also { assertTrue(it.isShowing) }

    @Test
    fun homeShowsNameAndCardsOpenTheirScreens() {
        val main = home()
        assertEquals("Jane Nakato", main.supportActionBar!!.subtitle)
        mapOf(R.id.appointments_card to AppointmentsActivity::class.java, R.id.chat_room_card to ChatsActivity::class.java,
            R.id.account_card to AccountActivity::class.java, R.id.notifications_card to NotificationsActivity::class.java
        ).forEach { (card, type) ->
            main.findViewById<View>(card).performClick()
            // Each click's intent is taken off the queue, so the next card's check sees only its
            // own screen.
            assertEquals(type.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun accountShowsAgentAndLogsOut() {
        val main = home()
        main.findViewById<View>(R.id.account_card).performClick()
        val account = next(main, AccountActivity::class.java)
        assertEquals("Jane Nakato", text(account.window.decorView, R.id.agent_name))
        assertEquals("+256700000001", text(account.window.decorView, R.id.agent_contact))
        // Description and education are stored as HTML, and the screen shows them as plain text.
        assertEquals("Vet for cattle", text(account.window.decorView, R.id.agent_description))
        assertEquals("BVM", text(account.window.decorView, R.id.agent_education))
        account.findViewById<View>(R.id.logout).performClick()
        idle()
        assertFalse(UserPreferences(app).isUserLoggedIn())
        // Logging out clears the saved sign-in, starts the sign-in screen and closes the account
        // screen.
        assertEquals(SignInActivity::class.java.name, shadowOf(account).nextStartedActivity.component!!.className)
        assertTrue(account.isFinishing)
    }

    @Test
    fun appointmentsListRowsWithButtonsOnlyWhilePending() {
        val list = appointments()
        val (pending, confirmed) = row(list, 0) to row(list, 1)
        // The user name shown is first name, a space, last name and a trailing space.
        assertEquals(listOf("Sick cow a1", "Not eating", "pending", "2024-05-01", "10:00", "Okello Peter "),
            listOf(R.id.appointment_txt_reason, R.id.appointment_txt_description, R.id.appointment_txt_status,
                R.id.appointment_txt_date, R.id.appointment_txt_time, R.id.appointment_txt_user_name).map { text(pending, it) })
        assertEquals("confirmed", text(confirmed, R.id.appointment_txt_status))
        // Accept and decline show only while the status is pending.
        assertTrue(shown(pending, R.id.appointment_btn_accept) && shown(pending, R.id.appointment_btn_decline))
        assertFalse(shown(confirmed, R.id.appointment_btn_accept) || shown(confirmed, R.id.appointment_btn_decline))
    }

    @Test
    fun appointmentRowsShowOnlyTheirOwnAppointmentAndStopWithTheScreen() {
        val list = appointments()
        // Ten more pending appointments, a3 to a12, make the list long enough that scrolling
        // recycles rows.
        val more = (3..12).map { "a$it" }
        more.forEach { db.getReference("appointments/$it").setValue(appointment(it, "pending")) }
        db.getReference("user/doct1/appointments").updateChildren(more.associateWith { true })
        idle()
        val rv = list.findViewById<RecyclerView>(R.id.rv_appointments)
        val adapter = rv.adapter as AppointmentAdapter
        val reasons = { idle(); (0 until rv.childCount).map { text(row(list, it), R.id.appointment_txt_reason) } }
        // Scrolling far down pushes a1 out of view and rebinds recycled rows to later
        // appointments.
        rv.scrollBy(0, 5000)
        val shownReasons = reasons()
        assertFalse("Sick cow a1" in shownReasons)
        (adapter.list - shownReasons.map { it.removePrefix("Sick cow ") }).forEach { db.getReference("appointments/$it/reason").setValue("Changed") }
        idle()
        assertEquals(shownReasons, reasons())
        // Once the screen is destroyed, a new key in the index must not reach the adapter, so the
        // count stays at 12.
        destroy(list)
        db.getReference("user/doct1/appointments/a13").setValue(true)
        idle()
        assertEquals(12, adapter.itemCount)
    }

    @Test
    fun acceptWritesConfirmationAndRowUpdates() {
        val list = appointments()
        row(list, 0).findViewById<View>(R.id.appointment_btn_accept).performClick()
        val accept = next(list, AcceptAppointmentActivity::class.java)
        val v = accept.window.decorView
        assertEquals(listOf("Sick cow a1", "Not eating", "2024-05-01", "10:00"), listOf(R.id.appointment_txt_reason,
            R.id.appointment_txt_description, R.id.appointment_txt_date, R.id.appointment_txt_time).map { text(v, it) })
        // The date, time and status reason are edited before the screen's single MaterialButton
        // submits them.
        accept.findViewById<EditText>(R.id.appointment_txt_date).setText("2024-05-03")
        accept.findViewById<EditText>(R.id.appointment_txt_time).setText("14:30")
        accept.findViewById<EditText>(R.id.appointment_txt_status_reason).setText("Bring the cow to the gate")
        v.touchables.filterIsInstance<MaterialButton>().single().performClick()
        idle()
        // The stored record turns confirmed with the new date, time and status reason, and every
        // other field stays as written.
        assertEquals(appointment("a1", "confirmed") + mapOf("date" to "2024-05-03", "time" to "14:30",
            "status_reason" to "Bring the cow to the gate"), read("appointments/a1"))
        okay().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(accept.isFinishing)
        // The list row picks up the change from the database, shows confirmed and hides its
        // buttons.
        assertEquals("confirmed", text(row(list, 0), R.id.appointment_txt_status))
        assertFalse(shown(row(list, 0), R.id.appointment_btn_accept) || shown(row(list, 0), R.id.appointment_btn_decline))
    }

    @Test
    fun declineWritesReasonAndShowsDialog() {
        val list = appointments()
        row(list, 0).findViewById<View>(R.id.appointment_btn_decline).performClick()
        val decline = next(list, DeclineAppointmentActivity::class.java)
        assertEquals("Sick cow a1", text(decline.window.decorView, R.id.appointment_txt_reason))
        decline.findViewById<EditText>(R.id.appointment_edt_status_reason).setText("Away this week")
        decline.window.decorView.touchables.filterIsInstance<MaterialButton>().single().performClick()
        idle()
        val a1 = read("appointments/a1") as Map<*, *>
        // Declining sets the status and its reason and keeps the original fields, such as the
        // reason for the visit.
        assertEquals(listOf("declined", "Away this week", "Sick cow a1"), listOf(a1["status"], a1["status_reason"], a1["reason"]))
        okay()
    }
}
