package com.cytelix.jaguza_agents

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.github.florent37.inlineactivityresult.kotlin.startForResult
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.nbsp.materialfilepicker.MaterialFilePicker
import com.tiper.MaterialSpinner

import kotlinx.android.synthetic.main.activity_apply.*

import java.io.File
import java.util.regex.Pattern

/**
 * Form for applying as an agent. It collects a type, contact details and a qualifications file,
 * then posts them all in one multipart request.
 */
class ApplyActivity : AppCompatActivity() {

    var file: File? = null
    private val TAG = "ApplyActivity"
    var agentType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply)

        supportActionBar?.title = "Apply for Agent"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The field starts prefilled with +256. Whatever the user types after it is sent
        // unchanged.
        edt_phone_number.setText("+256")


        // The order here fixes the mapping in onItemSelected: position 0 becomes "doctor" and 1
        // becomes "extension_worker". Reordering this list means updating that when.
        val items = arrayOf("Doctor", "Extension Worker")

        val adapter: ArrayAdapter<String> =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, items)

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Apply the adapter to the spinner
        spinnerAgentType.setAdapter(adapter)


        spinnerAgentType.setOnItemSelectedListener(object :
            MaterialSpinner.OnItemSelectedListener {
            override fun onNothingSelected(parent: MaterialSpinner) {

            }

            override fun onItemSelected(parent: MaterialSpinner, view: View?, position: Int, id: Long) {
                when (position) {
                    0 -> {
                        agentType = "doctor"
                        setDoctorInfo()
                    }
                    1 -> {
                        agentType = "extension_worker"
                        setExtensionWorkerInfo()
                    }
                }
            }
        })

        // The description stays hidden until a type is picked. Both set*Info functions make it
        // visible again.
        mTypeContainer.visibility = View.GONE

        btn_qualification_file.setOnClickListener {
            // The filter is case-sensitive and anchored at the end. "cv.pdf" and "cv.doc" match,
            // but "cv.docx" and "CV.PDF" do not.
            val intent =
                MaterialFilePicker()
                    .withActivity(this)
                    .withCloseMenu(true)
                    .withFilter(Pattern.compile(".*\\.(pdf|doc)$"))
                    .getIntent()

            startForResult(intent) {
                val path = it.data!!.getStringExtra("result_file_path")
                // A result without a path keeps any previously chosen file and button label.
                if (path != null) {
                    file = File(path)
                    btn_qualification_file.text = "Change : " + file!!.name
                }
            }
        }

        btn_submit_request.setOnClickListener {
            submitRequest()
        }
    }

    /**
     * A missing file is reported before a missing type. The request goes out only when both are
     * set, and the text fields are sent as typed, even if empty.
     */
    private fun submitRequest() {
        val file = this.file
        if (file == null) {
            Toast.makeText(this, "Attach a File", Toast.LENGTH_SHORT).show()
            return
        }

        // agentType stays "" until the spinner reports a selection.
        if (agentType == "") {
            Toast.makeText(this, "Select an Agent Type", Toast.LENGTH_SHORT).show()
            return
        }

        AndroidNetworking.upload("https://livestock-app.example/mobileapp/Agent/register_agent.php")
            .addMultipartFile(
                "qualifications_file",
                file
            )
            .addMultipartParameter("agent_type", agentType)
            .addMultipartParameter("qualifications", edt_qualifications.text.toString())
            .addMultipartParameter("name", edt_names.text.toString())
            .addMultipartParameter("phone_number", edt_phone_number.text.toString())
            .addMultipartParameter("email", edt_email.text.toString())
            .build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String?) {
                    Log.e(TAG, "onResponse: $response")

                    // The body is read as a LoginResponse. Only status_code 200 counts as success;
                    // any other code shows "Failed".
                    val data = Gson().fromJson(response, LoginResponse::class.java)
                    if (data.status_code == 200) {
                        Toast.makeText(this@ApplyActivity, data.status_message, Toast.LENGTH_SHORT)
                            .show()
                        // The dialog cannot be cancelled by back or an outside tap. Its only
                        // button closes this screen.
                        MaterialAlertDialogBuilder(this@ApplyActivity)
                            .setTitle("Successful")
                            .setMessage("You request has been sent successfully, please wait for feedback")
                            .setPositiveButton("Okay") { dialog, which -> finish() }
                            .setCancelable(false)
                            .create().show()

                    } else {
                        Toast.makeText(this@ApplyActivity, "Failed", Toast.LENGTH_SHORT)
                            .show()
                    }

                }

                override fun onError(anError: ANError?) {
                    Toast.makeText(this@ApplyActivity, "Failed", Toast.LENGTH_SHORT).show()
                }

            })


    }

    private fun setDoctorInfo() {
        mTypeContainer.visibility = View.VISIBLE
        mTypeTitle.text = "Functions of a Doctor"
        mTypeDescription.text = "- Responds to Farmer Animal Health Needs"
    }

    private fun setExtensionWorkerInfo() {
        mTypeContainer.visibility = View.VISIBLE
        mTypeTitle.text = "Functions of an Extension Worker"
        mTypeDescription.text = "- Responds to Farmer Needs\n- Reach out to Farmers"

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
