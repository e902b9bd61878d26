/*
 * Runs as a foreground service that keeps one ongoing notification summarising Mesin's live tasks.
 * It also posts a separate notification for each task that reaches status "selesai". A listener
 * registered in onCreate and removed in onDestroy drives the updates. The service stops itself
 * whenever Mesin reports no live task.
 */
package com.sollanix.sedot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class LayananUnduh: Service() {
    /**
     * Time in milliseconds of the last ongoing-notification update, used for the one-second
     * throttle.
     */
    private var terakhir = 0L
    /**
     * Each callback refreshes the summary, which may be throttled, but the completion notification
     * is never throttled.
     */
    private val pendengar: (Mesin.Tugas) -> Unit = {
        t ->
        segarkan()
        if (t.status == "selesai")
            kabarSelesai(t)
    }

    override fun onCreate() {
        super.onCreate()
        // Creates the channels before the first notification on SALURAN_JALAN is posted.
        saluran(this)
        // The foreground call must follow startForegroundService promptly. It uses the data-sync
        // type on API 29 and above and 0 below.
        ServiceCompat.startForeground(this, ID_JALAN, notif(),
        if (Build.VERSION.SDK_INT >= 29)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        else
            0)
        Mesin.dengar(pendengar)
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) : Int {
        // START_NOT_STICKY means the system will not recreate the service after killing it.
        if (!Mesin.adaYangHidup()) {
            stopSelf()
            return START_NOT_STICKY
        }
        segarkan(paksa = true)
        return START_NOT_STICKY

    }

    /**
     * The system calls this when the foreground-service time allowance for this type runs out, so
     * work is halted and the service ends.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Mesin.berhenti()
        stopSelf()
    }

    override fun onDestroy() {
        Mesin.lepas(pendengar)
        super.onDestroy()
    }

    private fun segarkan(paksa: Boolean = false) {
        val kini = System.currentTimeMillis()
        // With a last update at 1000, a call at 1500 is skipped and a call at 2000 proceeds.
        if (!paksa && kini - terakhir < 1000) return
        terakhir = kini
        if (!Mesin.adaYangHidup()) {
            stopSelf()
            return
        }
        getSystemService(NotificationManager::class.java).notify(ID_JALAN, notif())
    }

    private fun notif(): Notification {
        val tugas = Mesin.daftar().filter { it.hidup }
        val jalan = tugas.filter { it.status == "jalan" }
        val kec = jalan.sumOf { it.kecepatan }
        // This is an unweighted mean of running tasks, so tasks at 40% and 90% show 65.
        val persen = if (jalan.isEmpty()) 0 else jalan.map { it.persen }.average().toInt()

        // Zero tasks shows "Sedot", one task shows its title, and more shows the count.
        val title = when (tugas.size) {
            0 -> "Sedot"

            1 -> tugas[0].judul
            else -> tugas.size.toString()
        }
        val bagian = buildList {
            if (jalan.isNotEmpty()) add("$persen%")
            if (kec > 0) add(Format.cepat(kec))
            val menunggu = tugas.count { it.status == "antre" }
            if (menunggu > 0) add("$menunggu menunggu")
            if (tugas.any {it.status == "gabung"} ) add("menggabungkan…")

        }.joinToString(" · ")
        // For example, "65% · 2 menunggu", or "Menyiapkan…" when nothing qualifies.
        val sub = bagian.ifEmpty { "Menyiapkan…" }

        // The bar is indeterminate while no task is running, and IMMEDIATE avoids the system's
        // display delay.
        return NotificationCompat.Builder(this, SALURAN_JALAN)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText(sub)
            .setProgress(100, persen, jalan.isEmpty())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(bukaApp(this))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    private fun kabarSelesai(t: Mesin.Tugas ) {
        // Plays the saved file with a generic audio or video type and grants read access to it.
        // Without a uri, the notification opens the app instead.
        val bukaBerkas = t.uri?.let {
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(it), if (t.audio) "audio/*" else
            "video/*"
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)}
        // The id hash keeps each task's PendingIntent distinct and is reused as its notification
        // id below.
        val aksi = bukaBerkas?.let { PendingIntent.getActivity(this, t.id.hashCode(), it,
        PendingIntent.FLAG_IMMUTABLE)
        } ?: bukaApp(this)
        // Request code 2 separates this intent from bukaApp's code 0, and UPDATE_CURRENT refreshes
        // its extra.
        val folder = PendingIntent.getActivity(
            this, 2,
            Intent(this, MainActivity::class.java).putExtra("aksi", "folder").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(this, SALURAN_SELESAI)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("Selesai: ${t.judul}")
            .setContentText("Tersimpan di Download/Sedot · ketuk untuk memutar")
            .setAutoCancel(true)
            .setContentIntent(aksi)
            .addAction(0, "Buka folder", folder)
            .build()
        getSystemService(NotificationManager::class.java).notify(t.id.hashCode(), notif)
    }

    /**
     * The service is started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val SALURAN_JALAN = "jalan"
        private const val SALURAN_SELESAI = "selesai"
        private const val ID_JALAN = 1

        fun nyalakan(ctx: Context) {
            // startForegroundService can throw when the app is in the background, so failure is
            // only logged.
            runCatching {
                ContextCompat.startForegroundService(ctx, Intent(ctx, LayananUnduh::class.java))
            }.onFailure { Log.w("Sedot", "layanan tak bisa dinyalakan (app di latar?)", it) }
        }

        fun padamkan(ctx: Context) {
            ctx.stopService(Intent(ctx, LayananUnduh::class.java))
        }

        /**
         * Recreating an existing channel id leaves user-changed settings intact.
         */
        fun saluran( ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(
                    SALURAN_JALAN, "Unduhan berjalan", NotificationManager.IMPORTANCE_LOW
                )
            )
            nm.createNotificationChannel(
                NotificationChannel(
                    SALURAN_SELESAI, "Unduhan selesai", NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }

        private fun bukaApp(ctx: Context): PendingIntent = PendingIntent.getActivity(
            ctx,
            0,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
    }
}
