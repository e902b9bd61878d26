/*
 * Starts three downloads whose URLs refuse the first one or two requests, then checks each final
 * status and Mesin's flags.
 */
package com.sollanix.sedot

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What a failed run leads to: aria2c's fallback args, one retry on a 403, then "gagal". */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RekamanWebView::class])
class UlangTest {
    @Test
    fun cadanganDanCobaUlang() {
        val h = Halaman()
        val worst = listOf("-f", "worst")
        // The aria2c args fail on the single refusal, so a must finish through the plain worst
        // args passed as fallback, with pakaiCadangan set.
        val a = h.unduh(sajikan(ByteArray(50_000), tolak = 1), worst + listOf("--downloader", "aria2c"), worst)
        val b = h.unduh(sajikan(ByteArray(50_000), tolak = 1), worst)
        // Two refusals outlast the one retry, so c ends as gagal and carries the 403 message.
        val c = h.unduh(sajikan(ByteArray(50_000), tolak = 2), worst)
        assertTrue(h.tunggu(a, "selesai") && Mesin.ambil(a)!!.pakaiCadangan)
        assertTrue(h.tunggu(b, "selesai") && Mesin.ambil(b)!!.dicobaUlang)
        assertTrue(h.tunggu(c, "gagal") && h.tugas(c)!!.getString("galat").contains("HTTP Error 403"))
    }
}
