/*
 * Runs a seeded random 300_000-byte payload through an aria2c argument list and then a plain one.
 * Each pass checks the saved file's name, size and bytes, that the temp folder is gone and that
 * the fallback went unused. It also checks that a Pro-only format is rejected before any task
 * starts and that "awal" then lists both tasks.
 */
package com.sollanix.sedot

import android.net.Uri
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RekamanWebView::class])
class UnduhTest {
    @Test
    fun unduh() {
        val isi = Random(1).nextBytes(300_000)
        val url = sajikan(isi)
        val h = Halaman()
        val cadangan = listOf("-f", "worst", "-N", "4")
        assertEquals("Kualitas ini khusus Sedot Pro.",
            runCatching { h.unduh(url, listOf("-f", "bestvideo[height<=720]+bestaudio")) }.exceptionOrNull()?.message)
        // Both passes share cadangan as fallback, and pakaiCadangan stays false because the first
        // arguments already succeed.
        for (args in listOf(listOf("-f", "worst", "--downloader", "aria2c", "--downloader-args", "aria2c:-x 8 -s 8 -k 1M"), cadangan)) {
            val id = h.unduh(url, args, cadangan)
            assertTrue(h.tunggu(id, "selesai"))
            val t = h.tugas(id)!!
            assertEquals("klip.mp4", t.getString("berkas"))
            assertEquals(300_000L, t.getLong("ukuranAkhir"))
            assertArrayEquals(isi, h.media.berkas(Uri.parse(Mesin.ambil(id)!!.uri)).readBytes())
            // Once the task finishes, its working folder under filesDir/sementara must be deleted.
            assertFalse(File(h.aktivitas.filesDir, "sementara/$id").exists())
            assertFalse(Mesin.ambil(id)!!.pakaiCadangan)
        }
        assertEquals(2, h.kirim("awal").getJSONObject("hasil").getJSONArray("tugas").length())
    }
}
