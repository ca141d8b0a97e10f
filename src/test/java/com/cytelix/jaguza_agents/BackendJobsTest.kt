/*
 * Robolectric tests of the work that goes through the backend server: signing in, applying as an
 * agent with a file, and posting the push token. Each test drives real screens by setting fields
 * and clicking views. It then waits with waitFor, because the answers arrive on network threads.
 * Some tests stop the server partway through to reach the offline path, and where they need it
 * again they start a new one and point AndroidNetworking at it.
 */
package com.cytelix.jaguza_agents

import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Environment
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.androidnetworking.AndroidNetworking
import com.nbsp.materialfilepicker.ui.FilePickerActivity
import kotlinx.android.synthetic.main.activity_apply.*
import kotlinx.android.synthetic.main.activity_sign_in.*
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackendJobsTest : AppTest() {

    /**
     * The screen is built from the launcher intent, so it opens as on a fresh start with no saved
     * sign-in.
     */
    private fun signInScreen() = Robolectric.buildActivity(SignInActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get().also { idle() }

    /**
     * The text of the latest toast, which is how these screens report most outcomes.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun signInSavesTheAgentAndOpensHome() {
        val s = signInScreen()
        // append, not setText, keeps the prefix the field already holds, so the login sent is that
        // prefix followed by these digits.
        s.edt_login.append("700000001")
        s.edt_password.setText("doctor123")
        s.btn_sign_in.performClick()
        // The screen finishing is the sign that the server accepted the login and home was
        // started.
        waitFor("sign in") { s.isFinishing }
        next(s, MainActivity::class.java)
        val prefs = UserPreferences(app)
        assertTrue(prefs.isUserLoggedIn())
        assertEquals("doctor", prefs.getUserType())
        assertEquals("1", prefs.getUser()!!.id)
        assertEquals("Jane Nakato", prefs.getUser()!!.name)
    }

    @Test
    fun signInShowsEmptyFieldsWrongPasswordAndNoConnection() {
        val s = signInScreen()
        // With both fields empty, the click is refused with a toast before any request is sent.
        s.btn_sign_in.performClick()
        assertEquals("Is Empty", toast())
        s.edt_login.setText("jane.nakato@agents.example")
        s.edt_password.setText("wrong")
        s.btn_sign_in.performClick()
        // A refused login resets the button to "Try Again", so waiting for that text waits for the
        // answer.
        waitFor("refusal") { s.btn_sign_in.text == "Try Again" }
        assertEquals("Wrong login or password", toast())
        // With the server stopped, the same click fails at the network, giving the offline toast,
        // and the agent stays signed out.
        server.stop()
        s.btn_sign_in.performClick()
        waitFor("failure") { s.btn_sign_in.text == "Try Again" }
        assertEquals("No Internet Connection", toast())
        assertTrue(!UserPreferences(app).isUserLoggedIn())
    }

    @Test
    fun applySendsTheFormAndTheFile() {
        val s = signInScreen()
        s.btn_apply.performClick()
        val a = next(s, ApplyActivity::class.java)
        a.btn_submit_request.performClick()
        assertEquals("Attach a File", toast())

        val dir = Environment.getExternalStorageDirectory().apply { mkdirs() }
        File(dir, "cv.pdf").writeText("%PDF qualifications")
        // The .txt file lets the test show the picker's filter at work: only the PDF is listed.
        File(dir, "notes.txt").writeText("not listed")
        a.btn_qualification_file.performClick()
        idle()
        val started = shadowOf(a).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(FilePickerActivity::class.java, started.intent).setup().get()
        idle()
        val list = picker.findViewById<ListView>(android.R.id.list)
        assertEquals(listOf("cv.pdf"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        shadowOf(list).performItemClick(0)
        assertTrue(picker.isFinishing)
        // Robolectric does not pass results between activities, so the picker's result code and
        // intent are handed to the form by hand.
        shadowOf(a).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
        assertEquals("Change : cv.pdf", a.btn_qualification_file.text.toString())
        a.btn_submit_request.performClick()
        assertEquals("Select an Agent Type", toast())

        a.spinnerAgentType.performClick()
        idle()
        // Item 1 of the agent type dialog is the type that is later sent as extension_worker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        idle()
        assertEquals(View.VISIBLE, a.mTypeContainer.visibility)
        assertEquals("- Responds to Farmer Needs\n- Reach out to Farmers", a.mTypeDescription.text.toString())
        a.edt_names.setText("Peter Okello")
        a.edt_phone_number.append("700000002")
        a.edt_email.setText("peter@agents.example")
        a.edt_qualifications.setText("Diploma")
        // With the server stopped, the submit fails with a toast; a new server then receives the
        // same filled form.
        server.stop()
        a.btn_submit_request.performClick()
        waitFor("failure") { toast() == "Failed" }
        server = BackendServer.start()
        AndroidNetworking.initialize(app, server.client())
        a.btn_submit_request.performClick()
        waitFor("success dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // single() also proves that the failed attempt stored nothing on the new server.
        val app1 = server.applications.single()
        assertEquals(mapOf("agent_type" to "extension_worker", "qualifications" to "Diploma", "name" to "Peter Okello",
            "phone_number" to "+256700000002", "email" to "peter@agents.example"), app1 - "file")
        // The stored name in the file field is fetched back through the server's client to check
        // that the uploaded bytes arrived whole.
        val url = "https://livestock-app.example/mobileapp/files/" + app1["file"]
        assertEquals("%PDF qualifications", server.client().newCall(Request.Builder().url(url).build()).execute().body()!!.string())
        assertEquals("Application received", toast())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun homePostsTheStoredAgentsToken() {
        signIn(id = "7")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Home posts the stored agent's token keyed by the agent's id, here "7".
        waitFor("token") { server.tokens.containsKey("7") }
    }
}
