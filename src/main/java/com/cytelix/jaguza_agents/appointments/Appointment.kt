/*
 * Mutable appointment record whose no-argument constructor and empty-string defaults let Firebase
 * getValue and Gson fill it.
 */
package com.cytelix.jaguza_agents.appointments

class Appointment {
    var key: String = ""
    var reason: String = ""
    var description: String = ""
    var date: String = ""
    var current_datetime: String = ""
    var time: String = ""
    var status: String = ""
    var user_id: String = ""
    var doctor_id: String = ""
    var status_reason: String = ""
}
