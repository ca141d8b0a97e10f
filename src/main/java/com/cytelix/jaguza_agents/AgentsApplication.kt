/*
 * Sets up the AndroidNetworking library with the application context when the process starts.
 */
package com.cytelix.jaguza_agents

import android.app.Application
import com.androidnetworking.AndroidNetworking

class AgentsApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AndroidNetworking.initialize(applicationContext)
    }
}
