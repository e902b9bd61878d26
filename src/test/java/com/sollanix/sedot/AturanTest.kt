package com.sollanix.sedot

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on, one part a test. */
class AturanTest {
    private fun galat(f: () -> Unit) = assertThrows(RuntimeException::class.java) { f() }.message

    @Test
    fun argumen() {
        assertEquals("opsi tak dikenal: --exec", galat { Argumen.saring(listOf("--exec", "rm")) })
        assertEquals("opsi tanpa nilai: -f", galat { Argumen.saring(listOf("-x", "-f")) })
        assertEquals("downloader-args hanya untuk aria2c",
            galat { Argumen.saring(listOf("--downloader-args", "curl:-k")) })
        val a = Argumen.susun(listOf("-f", "worst", "--downloader", "aria2c"), "https://a.b/c", "/h", "/s", "/bin/a2")
        assertEquals(listOf("-f", "worst", "--downloader", "/bin/a2"), a.takeLast(4))
        assertTrue(a.containsAll(listOf("home:/h", "temp:/s", "%(title).150B.%(ext)s")))
        assertEquals("tautan harus http(s)", galat { Argumen.susun(emptyList(), "ftp://a.b/c", "/h", "/s", "x") })
    }

    @Test
    fun gerbang() {
        val mp3 = listOf("-f", "bestaudio/best", "-x", "--audio-format", "mp3", "--audio-quality")
        Gerbang.periksa(mp3 + "128K", false)
        assertEquals("Kualitas ini khusus Sedot Pro.", galat { Gerbang.periksa(mp3 + "320K", false) })
        galat { Gerbang.periksa(mp3.map { if (it == "mp3") "m4a" else it } + "128K", false) }
        Gerbang.periksa(listOf("-f", "bestvideo[height<=480]+bestaudio/best[height<=480]/worst"), false)
        galat { Gerbang.periksa(listOf("-f", "bestvideo[height<=720]+bestaudio"), false) }
        galat { Gerbang.periksa(listOf("-f", "bestvideo+bestaudio/best"), false) }
        galat { Gerbang.periksa(listOf("-f", "worst+bestvideo"), false) }
        Gerbang.periksa(listOf("-f", "worst"), false)
        Gerbang.periksa(listOf("-f", "bestvideo+bestaudio/best"), true)
    }

    @Test
    fun progres() {
        assertEquals(Kabar(Jenis.PROGRES, 100, 1000, 50.5, 3.0), Progres.urai("@@downloading|100|NA|1000|50.5|3|NA|NA\r\n"))
        assertEquals(Kabar(Jenis.BERKAS, teks = "/a/b.mp4"), Progres.urai("##/a/b.mp4"))
        val mib = 1024.0 * 1024
        assertEquals(Kabar(Jenis.PROGRES, (7.5 * mib).toLong(), (19 * mib).toLong(), 2.3 * mib, 65.0),
            Progres.urai("[#a0c342 7.5MiB/19MiB(39%) CN:6 DL:2.3MiB ETA:1m5s]"))
        assertEquals(Kabar(Jenis.GALAT, teks = "ERROR: putus"), Progres.urai("  ERROR: putus"))
        assertNull(Progres.urai("[Metadata] Adding metadata"))
    }

    @Test
    fun berkasKuki() {
        assertEquals("youtube", BerkasKuki.situsUntuk("https://youtu.be/x"))
        assertEquals("facebook", BerkasKuki.situsUntuk("https://m.fb.com/x"))
        assertNull(BerkasKuki.situsUntuk("https://notyoutube.com/x"))
        val kuki = BerkasKuki.urai("c_user=1; xs=a=b", ".facebook.com")
        assertEquals(listOf(Kuki("c_user", "1", ".facebook.com"), Kuki("xs", "a=b", ".facebook.com")), kuki)
        assertTrue(BerkasKuki.sudahMasuk("facebook", kuki))
        assertFalse(BerkasKuki.sudahMasuk("facebook", kuki.take(1)))
        assertEquals(".instagram.com\tTRUE\t/\tTRUE\t2593000\tsessionid\tv",
            BerkasKuki.netscape(listOf(Kuki("sessionid", "v", "instagram.com")), 1000).lines()[2])
    }

    @Test
    fun terlarang() {
        assertTrue(Terlarang.cocok("https://contoh-siaran.example./tv"))
        assertTrue(Terlarang.cocok("a.contoh-siaran.example/tv"))
        assertTrue(Terlarang.cocok("http://minipc.tail1.ts.net:8080/"))
        assertFalse(Terlarang.cocok("https://example.com/contoh-siaran.example"))
    }

    @Test
    fun versiDanKecepatan() {
        assertTrue(CekVersi.lebihBaru("0.2.10", "0.2.9"))
        assertFalse(CekVersi.lebihBaru("0.2.9", "0.2.9"))
        assertFalse(CekVersi.lebihBaru("0.1.12", "0.2.9"))
        assertEquals("2.5 MB/s", Format.cepat(2_500_000.0))
        assertEquals("2 KB/s", Format.cepat(2_500.0))
    }

    @Test
    fun lisensiLebihKuat() {
        val selamanya = StatusLisensi("beli", 0)
        val awal = StatusLisensi("sementara", 1000)
        val akhir = StatusLisensi("sementara", 2000)
        assertTrue(Lisensi.lebihKuat(awal, null))
        assertTrue(Lisensi.lebihKuat(selamanya, akhir))
        assertFalse(Lisensi.lebihKuat(akhir, selamanya))
        assertTrue(Lisensi.lebihKuat(akhir, awal))
        assertFalse(Lisensi.lebihKuat(awal, akhir))
    }
}
