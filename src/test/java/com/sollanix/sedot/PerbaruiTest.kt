/*
 * Checks the "perbarui" command, which is refused while a download runs. Once that download is
 * cancelled, the update attempt returns yt-dlp's own error.
 */
package com.sollanix.sedot

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RekamanWebView::class])
class PerbaruiTest {
    @Test
    fun perbaruiMesin() {
        val h = Halaman()
        val id = h.unduh(sajikan(ByteArray(300_000), jeda = 200), listOf("-f", "worst"))
        // The 300_000-byte download slowed by jeda is still running here, which causes the
        // refusal.
        assertEquals("Tunggu unduhan selesai dulu, baru perbarui mesin.", h.kirim("perbarui").getString("galat"))
        // Cancelling clears the way, so the next galat can only come from the update itself.
        h.kirim("batal", JSONObject().put("id", id))
        // no update host here: yt-dlp's own updater fails, and no check time is recorded
        assertTrue(h.kirim("perbarui", detik = 120).getString("galat").contains("Unable to obtain version info"))
        assertEquals(0L, h.aktivitas.getSharedPreferences("sedot", 0).getLong("cekYtDlp", 0))
    }
}
