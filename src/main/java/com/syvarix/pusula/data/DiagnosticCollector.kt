/*
 * Builds a plain-text feedback report: blank prompts for the user, then a technical block with app
 * version, device, OS, time zone, locale, notification, battery and sync state.
 */
package com.syvarix.pusula.data

import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.syvarix.pusula.ui.SyncUiState
import java.time.Instant
import java.util.Locale

object DiagnosticCollector {
    /**
     * Null sync fields print a placeholder word instead; lastSuccessAt is epoch milliseconds,
     * rendered as an ISO-8601 instant.
     */
    fun collect(context: Context, timeZone: String, sync: SyncUiState): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28; older devices use the deprecated int
        // versionCode, widened so both branches yield Long.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        // True when the app is exempt from battery optimizations.
        val ignoringBatteryOptimizations = context.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(context.packageName)

        // Feedback template: prompts for the user, followed by editable technical details.
        return """
Ne oldu / ne öneriyorum?


Beklediğim davranış:


Teknik bilgiler (tamamını düzenleyebilir veya silebilirsin):
Pusula: ${packageInfo.versionName} ($versionCode)
Cihaz: ${Build.MANUFACTURER} ${Build.MODEL}
Android: ${Build.VERSION.RELEASE}, SDK ${Build.VERSION.SDK_INT}
Saat dilimi: $timeZone
Dil: ${Locale.getDefault().toLanguageTag()}
Bildirim izni: ${if (sync.notificationsAllowed) "açık" else "kapalı"}
Pil optimizasyonu muafiyeti: ${if (ignoringBatteryOptimizations) "var" else "yok"}
Senkronizasyon yapılandırması: ${if (sync.configured) "hazır" else "anahtar eksik"}
Son başarılı senkronizasyon: ${sync.lastSuccessAt?.let(Instant::ofEpochMilli)?.toString() ?: "yok"}
Bekleyen alışkanlık kayıtları: ${sync.pendingCount}
Son genel senkronizasyon hatası: ${sync.lastErrorGeneric ?: "yok"}
""".trimIndent()
    }
}
