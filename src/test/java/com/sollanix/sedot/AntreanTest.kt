package com.sollanix.sedot

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RekamanWebView::class])
class AntreanTest {
    @Test
    fun antreanTersimpan() {
        File(RuntimeEnvironment.getApplication().filesDir, "tugas.json").writeText(
            """[{"id":"a1","url":"http://127.0.0.1:9/x.mp4","judul":"hidup","status":"jalan","persen":40,"kecepatan":9,"args":["-f","worst"],"dibuat":1},""" +
                """{"id":"s1","url":"https://youtu.be/x","judul":"jadi","status":"selesai","persen":100,"berkas":"jadi.mp4","ukuranAkhir":123,"dibuat":2}]"""
        )
        val h = Halaman()
        val tugas = h.kirim("awal").getJSONObject("hasil").getJSONArray("tugas")
        val hidup = tugas.getJSONObject(0)
        // Back in the queue: a worker may already have taken it by now.
        assertTrue(hidup.getString("status") in setOf("antre", "jalan"))
        assertEquals(40.0, hidup.getDouble("persen"), 0.0)
        assertEquals(0.0, hidup.getDouble("kecepatan"), 0.0)
        val jadi = tugas.getJSONObject(1)
        assertEquals("selesai", jadi.getString("status"))
        assertEquals("jadi.mp4", jadi.getString("berkas"))
        assertEquals(123L, jadi.getLong("ukuranAkhir"))
        // It really runs again: nothing listens on port 9, so the run ends "gagal".
        assertTrue(h.tunggu("a1", "gagal"))
    }
}
