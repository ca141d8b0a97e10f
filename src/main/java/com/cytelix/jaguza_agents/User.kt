/*
 * Plain holder for an agent record that UserPreferences saves and restores with Gson; every field
 * is a String that defaults to empty.
 */
package com.cytelix.jaguza_agents

class User() {
    var id = ""
    var cat_id = ""
    var name = ""
    var gender = ""
    var description = ""
    var education = ""
    var time = ""
    var active = ""
    var lon = ""
    var lat = ""
    var email = ""
    var telephone = ""
    var password = ""
    var physical_address = ""
    var facebook_url = ""
    var twitter_url = ""
    var featured = ""
    var rating = ""
    var acctype = ""
    var role = ""
    var status = ""
}
