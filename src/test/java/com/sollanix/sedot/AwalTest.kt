package com.sollanix.sedot

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RekamanWebView::class])
class AwalTest {
    @Test
    fun awalDanSiap() {
        val h = Halaman(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "lihat https://youtu.be/abc)."))
        val a = h.kirim("awal").getJSONObject("hasil")
        assertEquals("0.2.9", a.getString("versi"))
        assertEquals("Download/Sedot", a.getString("folder"))
        assertEquals(0, a.getJSONArray("tugas").length())
        assertFalse(a.getJSONObject("lisensi").getBoolean("aktif"))
        assertFalse(a.getJSONObject("akun").getBoolean("instagram"))
        assertEquals("https://youtu.be/abc", a.getString("tautanMasuk"))

        assertTrue(h.tunggu(120) { h.peristiwa("siap").isNotEmpty() })
        assertEquals("yt-dlp 2025.11.12", h.peristiwa("siap")[0].getString("mesin"))
        val lagi = h.kirim("awal").getJSONObject("hasil")
        assertFalse(lagi.has("tautanMasuk"))
        assertEquals("yt-dlp 2025.11.12", lagi.getString("mesin"))
    }
}
