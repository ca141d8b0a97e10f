/*
 * A Gson target for server replies, so its field names must match the JSON keys.
 */
package com.cytelix.jaguza_agents

class LoginResponse() {

    var status_code: Int = 0
    var status_message: String? = null
    var agent_type: String? = null
    var agent: User? = null

}
