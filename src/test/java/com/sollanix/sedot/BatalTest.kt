package com.sollanix.sedot

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RekamanWebView::class])
class BatalTest {
    @Test
    fun batalUlangiHapus() {
        val h = Halaman()
        val id = h.unduh(sajikan(ByteArray(300_000), jeda = 200), listOf("-f", "worst"))
        val d = JSONObject().put("id", id)
        assertTrue(h.tunggu(id, "jalan"))
        assertTrue(h.kirim("batal", d).getBoolean("hasil"))
        // the worker reports "batal" again once its process is gone
        assertTrue(h.tunggu(30) { h.peristiwa("tugas").count { it.getJSONObject("tugas").getString("status") == "batal" } >= 2 })
        assertTrue(h.kirim("ulangi", d).getBoolean("hasil"))
        assertTrue(h.tunggu(id, "selesai"))
        val simpanan = File(h.aktivitas.filesDir, "tugas.json")
        assertTrue(simpanan.readText().contains(id))
        assertTrue(h.kirim("hapus", d).getBoolean("hasil"))
        assertEquals(0, h.kirim("awal").getJSONObject("hasil").getJSONArray("tugas").length())
        assertFalse(simpanan.readText().contains(id))
    }
}
