/*
 * Status strings stored in an appointment's status field and compared by the adapter.
 */
package com.cytelix.jaguza_agents.appointments

class AppointmentStatus {
    companion object{
        val PENDING: String = "pending"
        val CONFIRMED: String = "confirmed"
        val DECLINED: String = "declined"
    }
}
