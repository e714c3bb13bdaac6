/*
 * Turns incoming Firebase Cloud Messaging pushes into one system notification, but only while the
 * "receive_push_notifications" preference is on (it defaults to true). A data payload is handled
 * first: its "title" field picks localized title and message strings by number, its "body" field
 * is put in front of that message, and the method returns. If there is no data payload, or parsing
 * it throws JSONException, the plain notification payload is used instead, and only when it has
 * both a title and a body. sendNotification builds the notification, makes sure its channel exists
 * on Android 8+, and posts it under a fixed id.
 */
package imox.condo.app.message

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import imox.condo.app.R
import imox.condo.app.global.GB
import imox.condo.app.helper.Fn
import org.json.JSONException
import org.json.JSONObject

class AppFirebaseMessageService : FirebaseMessagingService() {
    companion object {
        /**
         * The tag is 23 characters long, the limit that older Android versions enforce on log
         * tags.
         */
        private const val TAG = "AppFirebaseMessageServi"
    }

    /**
     * Only delegates to the superclass, so a refreshed token is not stored or sent anywhere from
     * here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        var notificationType: Int
        // Both strings start empty, so an unknown or unparsable type gives an empty title and a
        // message that is just the body.
        var notifTitle: String = ""
        var notifMessage: String = ""
        val prefs = getSharedPreferences(GB.getIns().PREFS_NAME, Context.MODE_PRIVATE)
        val isAllowPushNotification = prefs.getBoolean("receive_push_notifications", true)
        if (isAllowPushNotification) {
            // Because the data branch returns once it has posted, a push that has both payloads
            // produces only one notification.
            if (remoteMessage.data.isNotEmpty()) {
                Log.d(TAG, "Message data payload: " + remoteMessage.data)
                try {
                    // A missing "title" throws JSONException, which skips to the notification
                    // payload check.
                    val jsonData = JSONObject(remoteMessage.data)
                    // The "title" field carries the numeric notification type
                    val mType = jsonData.getString("title")

                    try {
                        // A non-numeric "title" throws NumberFormatException here; the catch below
                        // only logs it, and the body is still shown.
                        notificationType = Integer.parseInt(mType)
                        // For example, type 3 picks the reservation strings, while 9 matches no
                        // branch and leaves both strings empty.
                        when (notificationType) {
                            1 -> {
                                notifTitle =
                                    applicationContext.resources.getString(R.string.push_security_title)
                                notifMessage =
                                    applicationContext.resources.getString(R.string.push_security_message)
                            }
                            2 -> {
                                notifTitle =
                                    applicationContext.resources.getString(R.string.push_news_title)
                                notifMessage =
                                    applicationContext.resources.getString(R.string.push_news_message)
                            }
                            3 -> {
                                notifTitle =
                                    applicationContext.resources.getString(R.string.push_reservation_title)
                                notifMessage =
                                    applicationContext.resources.getString(R.string.push_reservation_message)
                            }
                            4 -> {
                                notifTitle =
                                    applicationContext.resources.getString(R.string.comment_notif_header)
                                notifMessage =
                                    applicationContext.resources.getString(R.string.comment_notif_desc_push)
                            }
                            5 -> {
                                notifTitle =
                                    applicationContext.resources.getString(R.string.incident_status_notif_header)
                                notifMessage =
                                    applicationContext.resources.getString(R.string.incident_status_notif_desc)
                            }
                            6 -> {
                                notifTitle =
                                    applicationContext.resources.getString(R.string.reservation_status_notif_header)
                                notifMessage =
                                    applicationContext.resources.getString(R.string.reservation_status_notif_desc)
                            }

                            7 -> {
                                notifTitle =
                                    applicationContext.resources.getString(R.string.payment_received_notif_header)
                                notifMessage =
                                    applicationContext.resources.getString(R.string.payment_received_notif_desc)
                            }
                            8 -> {
                                notifTitle =
                                    applicationContext.resources.getString(R.string.account_request_notif_header)
                                notifMessage =
                                    applicationContext.resources.getString(R.string.account_request_notif_desc)
                            }
                        }
                    } catch (e: Exception) {
                        Log.i("error", e.localizedMessage)
                    }
                    // A "body" of "Gate open" with type 2 becomes "Gate open " followed by the
                    // news message. If "body" is missing, this throws JSONException, and the
                    // notification payload below is tried instead.
                    notifMessage = "" + jsonData.getString("body") + " " + notifMessage
                    sendNotification(notifTitle, notifMessage)
                    // Without this return, the notification-payload block could post a second
                    // notification for the same push.
                    return
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Reached when the data map is empty or JSON handling failed; if either the title or
            // the body is null, nothing is shown.
            if (remoteMessage.notification != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.notification!!.body)
                val body = remoteMessage.notification!!.body
                if (body != null) {
                    val title = remoteMessage.notification!!.title
                    if (title != null) {
                        sendNotification(title, body)
                    }
                }
            }
        }
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    private fun sendNotification(notifyTitle: String, notifyMessage: String) {
        val channelId = getString(R.string.default_notification_channel_id)
        val channelName = getString(R.string.app_name)
        // The builder and the channel created below both use the app_name string as the channel
        // id, so posts go to that channel.
        val builder =
            NotificationCompat.Builder(applicationContext, channelName)
        val intent = Intent(applicationContext, MessageActivity::class.java)
        // The manufacturer is compared against exact lowercase strings; any other value leaves the
        // tap target as MessageActivity.
        val manufacturer = Build.MANUFACTURER
        // On some vendors the intent targets the system auto-start settings screen
        when (manufacturer) {
            "xiaomi" -> intent.component = ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )
            "oppo" -> intent.component = ComponentName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            )
            "vivo" -> intent.component = ComponentName(
                "com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            )
            "huawei" -> {
                intent.component = ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
                )
                // This assignment replaces the one just above, so on this branch only the
                // ProtectActivity component is opened.
                intent.component = ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
                )
            }
        }
        val flags: Int
        // FLAG_IMMUTABLE exists from API 23 on, and newer Android versions reject a PendingIntent
        // that does not state whether it is mutable.
        flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            0
        }
        val pendingIntent =
            PendingIntent.getActivity(this, 0, intent, flags)
        val bigTextStyle =
            NotificationCompat.BigTextStyle()
        bigTextStyle.bigText(Fn.fromHtml(notifyMessage))
        // When the notification is expanded, the message is shown as the big title and notifyTitle
        // moves into the summary line.
        bigTextStyle.setBigContentTitle(Fn.fromHtml(notifyMessage))
        bigTextStyle.setSummaryText(notifyTitle)
        builder.setContentIntent(pendingIntent)
        builder.setSmallIcon(R.drawable.ic_icon_notification)
        builder.setContentTitle(notifyTitle)
        builder.setContentText(Fn.fromHtml(notifyMessage))
        // This priority applies only below Android 8; from there on, the channel's
        // IMPORTANCE_DEFAULT decides.
        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setAutoCancel(true)
        builder.setStyle(bigTextStyle)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                channelName, channelId,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            // Creating a channel that already exists keeps the existing one, so calling this on
            // every push is harmless.
            notificationManager.createNotificationChannel(notificationChannel)
        }
        // Id 0 is fixed, so each new push replaces the notification currently shown instead of
        // adding another.
        notificationManager.notify(0, builder.build())
    }
}
