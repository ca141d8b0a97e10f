package com.cytelix.jaguza_agents

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import backend.BackendServer
import com.androidnetworking.AndroidNetworking
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the manifest's providers and the backend stand-in, points AndroidNetworking at it and empties the database for each test. */
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var server: BackendServer
    val db get() = FirebaseDatabase.getInstance()

    @Before
    fun startBackend() {
        // Robolectric starts no content providers: start the manifest's (Firebase, Picasso) as a device would.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        FirebaseDatabase.reset()
        server = BackendServer.start()
        AndroidNetworking.initialize(app, server.client())
    }

    @After
    fun stopBackend() = server.stop()

    /** Saves a signed-in agent as SignInActivity does. */
    fun signIn(type: String = "doctor", id: String = "1") = UserPreferences(app).run {
        saveUser(User().apply {
            this.id = id; name = "Jane Nakato"; email = "jane.nakato@agents.example"; telephone = "+256700000001"
            description = "<p>Vet for <b>cattle</b></p>"; education = "<ul><li>BVM</li></ul>"
        })
        setUserType(type)
        setUserLoggedIn(true)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The stored value at a database path, read as the app reads it. */
    fun read(path: String): Any? {
        var v: Any? = null
        db.getReference(path).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) { v = s.value }
            override fun onCancelled(e: DatabaseError) {}
        })
        idle()
        return v
    }

    /** Idles the main looper until the condition holds (network answers arrive from other threads). */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        repeat(500) { idle(); if (condition()) return; Thread.sleep(10) }
        fail("timed out waiting for $what")
    }

    private val started = HashMap<Activity, ActivityController<*>>()

    /** Starts the activity that [from] started last, as the system would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assert(intent.component!!.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().also { started[it.get()] = it }.get().also { idle() }
    }

    /** Closes a screen that [next] started, as the system does when the user leaves it. */
    fun destroy(a: Activity) = started[a]!!.pause().stop().destroy().also { idle() }
}
