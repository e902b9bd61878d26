package com.sollanix.sedot

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RekamanWebView::class])
class InfoTest {
    @Test
    fun info() {
        val h = Halaman()
        val info = h.kirim("info", JSONObject().put("url", sajikan(ByteArray(20_000))), 180)
        assertEquals("klip", JSONObject(info.getString("hasil")).getString("title"))
        assertEquals(Terlarang.PESAN, h.kirim("info", JSONObject().put("url", "https://contoh-siaran.example/tv")).getString("galat"))
    }
}
