/*
 * Drives LayananUnduh through one scenario. The service stops itself when nothing is queued and
 * shows a progress notification while a download runs. It posts a completion notification with a
 * folder action for each finished task and counts waiting tasks in its summary. On a foreground
 * timeout it stops and puts every unfinished task back to "antre".
 */
package com.sollanix.sedot

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RekamanWebView::class])
class LayananTest {
    private fun Notification.teks() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun notifikasiDanBatasWaktu() {
        // With no task started, a single start command must make the service stop itself.
        val kosong = Robolectric.buildService(LayananUnduh::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(kosong).isStoppedBySelf)

        val h = Halaman()
        val lambat = sajikan(ByteArray(800_000), jeda = 400)
        val a = h.unduh(lambat, listOf("-f", "worst"))
        assertTrue(h.tunggu { (h.tugas(a)?.getDouble("persen") ?: 0.0) > 0 })
        // The service is created only after progress is above zero, so its first foreground
        // notification already carries a percentage and a speed.
        val layanan = Robolectric.buildService(LayananUnduh::class.java).create().get()
        val jalan = shadowOf(layanan).lastForegroundNotification
        assertEquals("klip", jalan.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(jalan.teks(), jalan.teks().matches(Regex("\\d+% · [\\d.]+ [KM]B/s")))

        val nm = shadowOf(h.aktivitas.getSystemService(NotificationManager::class.java))
        val cepat = h.unduh(sajikan(ByteArray(20_000)), listOf("-f", "worst"), judul = "cepat")
        assertTrue(h.tunggu(cepat, "selesai"))
        // The completion notice is posted under the task id's hashCode, separate from the shared
        // summary notification with id 1.
        val selesai = nm.getNotification(cepat.hashCode())
        assertEquals("Selesai: cepat", selesai.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Buka folder", selesai.actions.single().title)
        assertEquals("folder", shadowOf(selesai.actions.single().actionIntent).savedIntent.getStringExtra("aksi"))

        val lain = List(3) { h.unduh(lambat, listOf("-f", "worst")) }
        // Title "4" counts a plus the three in lain, and the text must report one of those four as
        // waiting.
        assertTrue(h.tunggu(30) { nm.getNotification(1)?.teks()?.contains("1 menunggu") == true })
        assertEquals("4", nm.getNotification(1).extras.getString(Notification.EXTRA_TITLE))

        layanan.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertTrue(shadowOf(layanan).isStoppedBySelf)
        assertTrue((lain + a).all { Mesin.ambil(it)!!.status == "antre" })
    }
}
