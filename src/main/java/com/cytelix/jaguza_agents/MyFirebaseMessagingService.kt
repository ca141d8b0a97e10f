/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open
 * MainActivity when tapped. onMessageReceived takes title, message and picture from the data
 * payload, and title and body from the notification part, and hands each set to
 * createNotification. createNotification builds a NotificationCompat.Builder with placeholder text
 * for missing fields. When a picture URL is given, the builder is shown only after the image
 * download finishes, with the big-picture style on success and the big-text style on failure;
 * otherwise it is shown at once. createNotificationDisplay attaches the tap intent, registers the
 * channel on Android O and later, and posts under the instance's notificationId.
 */
package com.cytelix.jaguza_agents

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.BitmapRequestListener
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {

    val TAG = "MyFirebaseMessagingServ"
    /**
     * The builder and the channel registration both use this id, and on Android O and later a
     * notification whose channel is not registered is not shown, so the two must match.
     */
    val channelId = "12"
    val channelName = "Default"
    val channelDescription = "This is the main notification route"//you can write the description here
    /**
     * Drawn once per service instance, in the range 0 to 9998, so every notification this instance
     * posts shares the id and a newer one replaces the one still on screen.
     */
    val notificationId = Random().nextInt(9999)

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: ${token}")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        // A message carrying both a data payload and a notification part goes through both
        // branches, so createNotification is called twice.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: ${remoteMessage.data}")

            // launch the notification fn
            createNotification(
                remoteMessage.data["title"],
                remoteMessage.data["message"],
                remoteMessage.data["picture"]
            )
        }

        // send notification
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: ${remoteMessage.notification!!.body}")
            createNotification(remoteMessage.notification!!.title, remoteMessage.notification!!.body)
        }
    }

    private fun createNotification(title: String?, message: String?, picture: String? = null) {
        // A null field falls back to placeholder text, while an empty string is kept as it is.
        val title = title ?: "Title"
        val message = message ?: "Message"

        var builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        // check for images
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        // The big-text style set above stays unless the picture download succeeds, so both the
        // no-picture path and the error path show the full message text.
        if (picture == null) { // no pictures
            createNotificationDisplay(builder)
        } else {
            // The download runs asynchronously and is scaled to at most 800 by 800 pixels, and the
            // notification is posted from the callback, so it appears only after the request
            // finishes.
            AndroidNetworking.get(picture)
                .setTag("imageRequestTag")
                .setPriority(Priority.HIGH)
                .setBitmapMaxHeight(800)
                .setBitmapMaxWidth(800)
                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .build()
                .getAsBitmap(object : BitmapRequestListener {
                    override fun onResponse(bitmap: Bitmap) {
                        builder.setStyle( NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                        createNotificationDisplay(builder)

                        Log.d(TAG, "onBitmapLoaded: OKAY")
                    }

                    override fun onError(error: ANError) {
                        createNotificationDisplay(builder)

                        Log.d(TAG, "onBitmapLoaded: FAILED")
                    }
                })
        }
    }

    fun createNotificationDisplay(builder: NotificationCompat.Builder) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

        builder.setContentIntent(pendingIntent)

        // check for channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, channelName, importance).apply {
                description = channelDescription
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every post.
            notificationManager.createNotificationChannel(channel)
        }

        // show notification
        with(NotificationManagerCompat.from(this)) {
            // notificationid is a unique integer for each notification that you must define
            notify(notificationId, builder.build())
        }
    }
}
