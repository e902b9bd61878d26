package com.sollanix.sedot

import android.content.pm.ServiceInfo
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The service's timeout stops running downloads: they stay queued and keep their partial files. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RekamanWebView::class])
class BerhentiTest {
    @Test
    fun berhentiTetapAntre() {
        val h = Halaman()
        val deras = sajikan(ByteArray(50_000_000), jeda = 2)
        val id = List(3) { h.unduh(deras, listOf("-f", "worst")) }
        assertTrue(h.tunggu { id.all { (h.tugas(it)?.getDouble("persen") ?: 0.0) > 0 } })
        Robolectric.buildService(LayananUnduh::class.java).create().get()
            .onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // progress lines still arrive until each process is gone; then its worker reports the pause
        assertTrue(h.tunggu(30) { id.all { h.tugas(it)!!.getString("status") != "jalan" } })
        id.forEach { assertEquals("antre", h.tugas(it)!!.getString("status")) }
        val sisa = File(h.aktivitas.filesDir, "sementara/${id[0]}")
        assertTrue(sisa.exists())
        assertTrue(h.kirim("hapus", JSONObject().put("id", id[0])).getBoolean("hasil"))
        assertFalse(sisa.exists())
    }
}
