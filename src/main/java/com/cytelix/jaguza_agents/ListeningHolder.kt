package com.cytelix.jaguza_agents

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

/**
 * A list row that keeps its database listeners by what they read. A new one replaces the old one,
 * and all stop when the row is bound again or recycled, so no other row's data reaches it.
 */
open class ListeningHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val listeners = HashMap<String, Pair<DatabaseReference, ValueEventListener>>()

    fun listen(what: String, ref: DatabaseReference, listener: ValueEventListener) {
        listeners.put(what, ref to ref.addValueEventListener(listener))?.run { first.removeEventListener(second) }
    }

    fun stopListening() {
        listeners.values.forEach { (ref, listener) -> ref.removeEventListener(listener) }
        listeners.clear()
    }
}
