// Stand-in for Health Connect's provider, which this host lacks (Robolectric publishes no
// "healthconnect" service): it answers the platform service's readRecords from the records the host
// inserts, filtered by type and time and paged, and grants a health permission as the permission
// screen would. The client library and the platform's HealthConnectManager run unchanged over it.
package com.syvarix.pusula.stubs

import android.content.Context
import android.content.pm.PackageInfo
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.IReadRecordsResponseCallback
import android.health.connect.aidl.ReadRecordsRequestParcel
import android.health.connect.aidl.ReadRecordsResponseParcel
import android.health.connect.aidl.RecordsParcel
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.StepsRecord
import android.health.connect.internal.datatypes.IntervalRecordInternal
import android.health.connect.internal.datatypes.RecordInternal
import android.os.ServiceManager
import java.lang.reflect.Proxy
import java.time.Instant
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

object HealthConnectProvider {
    private val records = mutableListOf<RecordInternal<*>>()

    /** Publishes the service; the app finds Health Connect available from then on. */
    fun install() {
        val service = Proxy.newProxyInstance(IHealthConnectService::class.java.classLoader, arrayOf(IHealthConnectService::class.java)) { _, method, args ->
            when {
                method.name == "readRecords" -> read(args[1] as ReadRecordsRequestParcel, args[2] as IReadRecordsResponseCallback)
                method.name == "asBinder" -> return@newProxyInstance ServiceManager.getService("healthconnect")
            }
            when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        } as IHealthConnectService
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, service)
    }

    /** Steps a watch ("com.example.watch") writes at [at], lasting a millisecond. */
    fun insertSteps(at: Instant, count: Long) {
        val origin = DataOrigin.Builder().setPackageName("com.example.watch").build()
        val metadata = Metadata.Builder().setId(UUID.randomUUID().toString()).setDataOrigin(origin).build()
        val record = StepsRecord.Builder(metadata, at, at.plusMillis(1), count).build().toRecordInternal()
        synchronized(records) { records += record }
    }

    /** What the user allows on Health Connect's permission screen. */
    fun grant(context: Context, permission: String) {
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        val index = info.requestedPermissions!!.indexOf(permission)
        info.requestedPermissionsFlags!![index] = info.requestedPermissionsFlags!![index] or PackageInfo.REQUESTED_PERMISSION_GRANTED
    }

    private fun read(request: ReadRecordsRequestParcel, callback: IReadRecordsResponseCallback) {
        val matching = synchronized(records) {
            records.filterIsInstance<IntervalRecordInternal<*>>().filter {
                it.recordType == request.recordType && it.startTimeInMillis < request.endTime && it.endTimeInMillis > request.startTime
            }.sortedBy { it.startTimeInMillis }
        }
        // The page token is the offset of the next page; -1 says there is none.
        val from = request.pageToken.coerceAtLeast(0).toInt()
        val page = matching.drop(from).take(request.pageSize)
        callback.onResult(ReadRecordsResponseParcel(RecordsParcel(page), if (from + page.size < matching.size) (from + page.size).toLong() else -1L))
    }
}
