/*
 * Shows a dialog with a spinner of five languages and reports the choice to a listener.
 * pickLanguage fills the spinner with the map's display names and shows the dialog. When the
 * button is tapped, it sends the matching code, the name and the caller's tag, then closes the
 * dialog.
 */
package com.cytelix.jaguza_agents.chats.speechrecognizer

import android.content.Context
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.cytelix.jaguza_agents.R
import com.google.android.material.button.MaterialButton

class CD_LanguageSelector(
    val context: Context,
    val listener: CD_LanguageSelectorListener,
) {

    /**
     * The spinner position is turned back into a code by indexing the keys, so the codes and names
     * must stay in the same order. mapOf keeps insertion order, so "Swahili" at position 1 maps to
     * "sw".
     */
    val languages = mapOf("en" to "English", "sw" to "Swahili", "fr" to "French", "zh" to "Chinese", "es" to "Spanish")

    fun pickLanguage(
        tag:String?=null
    ) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_language_selector, null)
        val adapter = ArrayAdapter<String>(
            context,
            android.R.layout.simple_spinner_item,
            languages.values.toTypedArray()
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        view.findViewById<Spinner>(R.id.spinner_language).adapter = adapter
        val builder = AlertDialog.Builder(context).setView(view)
        val dialog =builder.create()
        dialog.show()
        view.findViewById<MaterialButton>(R.id.selectedButton).setOnClickListener {
            // The tag is passed back unchanged, so one listener can tell which pickLanguage call
            // this answer belongs to.
            listener.onSelected(
                languages.keys.toList().get(view.findViewById<Spinner>(R.id.spinner_language).selectedItemPosition),
                view.findViewById<Spinner>(R.id.spinner_language).selectedItem.toString(), tag
            )
            dialog.dismiss()
        }
    }
}
