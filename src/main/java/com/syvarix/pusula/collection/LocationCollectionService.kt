/*
 * Keeps a low-importance foreground notification up and registers the service with every platform
 * provider except the passive one. Each fix becomes a location sample that is saved on the
 * application scope. onStartCommand and each incoming fix both check first that the location
 * source is enabled and allowed, and they stop the service otherwise. onStartCommand reports the
 * collector as running through locationRunning; onDestroy unregisters and reports it as stopped.
 */
package com.syvarix.pusula.collection

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.syvarix.pusula.PusulaApplication
import com.syvarix.pusula.R
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Foreground service that saves location fixes from the platform LocationManager while the
 * location source is on and allowed; it stops itself when either is gone.
 */
class LocationCollectionService : Service(), LocationListener {
    private val app get() = application as PusulaApplication

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val collection = app.collection
        // The check runs before going foreground, so a sticky restart after the source was turned
        // off ends at once, without posting the notification.
        if (!collection.preferences.enabled(CollectionSource.LOCATION) || !collection.locationAllowed()) {
            stopSelf()
            return START_NOT_STICKY
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("location", "Konum toplama", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, "location").setSmallIcon(R.drawable.ic_pusula)
            .setContentTitle("Pusula konumu kaydediyor").setContentText("Konum kaynağını Veri toplama bölümünden kapatabilirsin.")
            .setOngoing(true).build()
        // The overload that takes a foreground service type exists from Android Q on; both
        // branches post the same notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(7501, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else startForeground(7501, notification)
        val locations = getSystemService(LocationManager::class.java)
        // Clears earlier registrations, so a repeated start does not leave each provider
        // delivering twice to this listener.
        locations.removeUpdates(this)
        // The minimum interval is 5 * 60_000 = 300000 ms, which is five minutes, and the minimum
        // movement is 50 m. Callbacks arrive on the main looper.
        locations.allProviders.filter { it != LocationManager.PASSIVE_PROVIDER }.forEach { provider ->
            locations.requestLocationUpdates(provider, 5 * 60_000L, 50f, this, Looper.getMainLooper())
        }
        collection.locationRunning(true)
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        val collection = app.collection
        if (!collection.preferences.enabled(CollectionSource.LOCATION) || !collection.locationAllowed()) {
            stopSelf()
            return
        }
        // The sample id joins the provider and the fix time, so provider "gps" at time 1000 gives
        // "gps:1000".
        val sample = CollectionPolicy.sample(
            "location", "${location.provider}:${location.time}", location.time,
            buildJsonObject {
                put("latitude", location.latitude)
                put("longitude", location.longitude)
                put("accuracy", location.accuracy)
                // When the fix lacks speed or altitude, the key is left out rather than written as
                // zero.
                if (location.hasSpeed()) put("speed", location.speed)
                if (location.hasAltitude()) put("altitude", location.altitude)
            },
        )
        // The save is launched on the application scope so that the main-looper callback never
        // waits on storage.
        app.scope.launch { collection.save(CollectionSource.LOCATION, listOf(sample)) }
    }

    override fun onDestroy() {
        getSystemService(LocationManager::class.java).removeUpdates(this)
        app.collection.locationRunning(false)
        super.onDestroy()
    }
}
