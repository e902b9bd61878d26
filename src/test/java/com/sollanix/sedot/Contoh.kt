package com.sollanix.sedot

import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: runs Sedot here as a phone would, with this class playing the page.
 *   mvn -q test -Dtest=Contoh -Dsurefire.failIfNoSpecifiedTests=false -Dperintah=FILE [-Dtautan=URL]
 * FILE holds one JSON command a line, {"perintah": …, "data": {…}}, or {"tunggu": N} to keep
 * printing events for N seconds. -Dtautan hands in a link as "Share to Sedot" would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RekamanWebView::class])
class Contoh {
    @Test
    fun jalankan() {
        val tautan = System.getProperty("tautan")
        val intent = tautan?.let { Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) }
        val h = Halaman(intent)
        h.dimuat()
        var tercetak = 0
        fun cetak() { while (tercetak < h.pesan.size) println(h.pesan[tercetak++].toString(2)) }
        for (baris in File(System.getProperty("perintah")).readLines().filter { it.isNotBlank() }) {
            val o = JSONObject(baris)
            if (o.has("tunggu")) h.tunggu(o.getInt("tunggu")) { cetak(); false }
            else h.kirim(o.getString("perintah"), o.optJSONObject("data") ?: JSONObject(), 300)
            cetak()
        }
    }
}
