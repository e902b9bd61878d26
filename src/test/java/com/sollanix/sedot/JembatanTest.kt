package com.sollanix.sedot

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import java.io.File
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The bridge commands that need no download engine, one job a test. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RekamanWebView::class])
class JembatanTest {
    private fun data(vararg p: Pair<String, Any>) = JSONObject().apply { p.forEach { put(it.first, it.second) } }

    @Before
    fun antreanLama() {
        // a download finished in an earlier session; the queue reads it at its first start
        File(RuntimeEnvironment.getApplication().filesDir, "tugas.json").writeText(
            """[{"id":"s1","url":"https://youtu.be/x","judul":"lagu","audio":true,"status":"selesai",""" +
                """"uri":"content://media/external/downloads/7","dibuat":1}]"""
        )
    }

    @Test
    fun tautanNanti() {
        val dini = Halaman()
        dini.kendali.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/reel/x/")))
        assertEquals("https://www.instagram.com/reel/x/", dini.kirim("awal").getJSONObject("hasil").getString("tautanMasuk"))

        val h = Halaman()
        h.dimuat()
        h.kendali.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "cek https://youtu.be/abc!"))
        h.tunggu(5) { h.peristiwa("tautan").isNotEmpty() }
        assertEquals("https://youtu.be/abc", h.peristiwa("tautan").single().getString("url"))
    }

    @Test
    fun tempel() {
        val h = Halaman()
        h.aktivitas.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "https://youtu.be/x"))
        assertEquals("https://youtu.be/x", h.kirim("tempel").getJSONObject("hasil").getString("teks"))
    }

    @Test
    fun buka() {
        val h = Halaman()
        assertTrue(h.kirim("buka", data("id" to "s1")).getBoolean("hasil"))
        val i = shadowOf(h.aktivitas).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("audio/*", i.type)
        assertEquals("content://media/external/downloads/7", i.dataString)
        assertEquals("Berkasnya belum ada.", h.kirim("buka", data("id" to "x")).getString("galat"))
    }

    @Test
    fun folder() {
        val h = Halaman()
        assertTrue(h.kirim("folder").getBoolean("hasil"))
        val i = shadowOf(h.aktivitas).nextStartedActivity
        assertEquals("vnd.android.document/directory", i.type)
        assertEquals("primary:Download/Sedot", Uri.decode(i.data!!.lastPathSegment))

        // the completion notification's action, at start and later
        val lewatNotif = Halaman(Intent().putExtra("aksi", "folder"))
        assertTrue(lewatNotif.tunggu(5) { shadowOf(lewatNotif.aktivitas).peekNextStartedActivity() != null })
        h.kendali.newIntent(Intent().putExtra("aksi", "folder"))
        assertTrue(h.tunggu(5) { shadowOf(h.aktivitas).peekNextStartedActivity() != null })
    }

    @Test
    fun simpanGambar() {
        val h = Halaman()
        val png = byteArrayOf(-119, 80, 78, 71)
        val r = h.kirim("simpan-gambar", data("data" to "data:image/png;base64," + Base64.encodeToString(png, 0), "nama" to "my file/x.png"))
        assertEquals("Pictures/Sedot/my_file_x.png", r.getJSONObject("hasil").getString("nama"))
        assertArrayEquals(png, File(Environment.getExternalStorageDirectory(), "Pictures/Sedot/my_file_x.png").readBytes())
    }

    @Test
    fun aturDanTautanKeluar() {
        val h = Halaman()
        assertTrue(h.kirim("atur", data("bawaan" to "mp3")).getBoolean("hasil"))
        assertTrue(h.kirim("buka-tautan", data("url" to "https://pembaruan.example/beli")).getBoolean("hasil"))
        assertEquals("https://pembaruan.example/beli", shadowOf(h.aktivitas).nextStartedActivity.dataString)
        assertEquals("tautan tidak sah", h.kirim("buka-tautan", data("url" to "http://pembaruan.example/")).getString("galat"))
        assertEquals("perintah tak dikenal: terbang", h.kirim("terbang").getString("galat"))
        assertEquals("Hanya playlist YouTube.", h.kirim("daftar", data("url" to "https://vimeo.com/1")).getString("galat"))
    }

    @Test
    fun kembali() {
        val h = Halaman()
        @Suppress("DEPRECATION") h.aktivitas.onBackPressed()
        assertTrue(shadowOf(h.web).lastEvaluatedJavascript.contains(".lembar.buka"))
        shadowOf(h.web).lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertFalse(h.aktivitas.isFinishing)
        shadowOf(h.web).lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertTrue(h.aktivitas.isFinishing)
    }

    @Test
    fun akun() {
        val h = Halaman()
        assertTrue(h.kirim("akun-masuk", data("situs" to "instagram")).getJSONObject("hasil").getBoolean("mulai"))
        assertEquals("situs tidak dikenal", h.kirim("akun-masuk", data("situs" to "tiktok")).getString("galat"))
        val minta = shadowOf(h.aktivitas).nextStartedActivityForResult.intent
        assertEquals(MasukActivity::class.java.name, minta.component!!.className)

        val masuk = Robolectric.buildActivity(MasukActivity::class.java, minta).setup().get()
        val web = masuk.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(BerkasKuki.urlMasuk("instagram"), shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, "https://www.instagram.com/")
        assertFalse(masuk.isFinishing)
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "sessionid=abc")
        shadowOf(web).webViewClient.onPageFinished(web, "https://www.instagram.com/")
        assertTrue(masuk.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(masuk).resultCode)
        val berkas = File(h.aktivitas.filesDir, "akun/instagram.txt")
        assertTrue(berkas.readText().contains("\tsessionid\tabc"))

        shadowOf(h.aktivitas).receiveResult(minta, Activity.RESULT_OK, null)
        h.tunggu(5) { h.peristiwa("akun").isNotEmpty() }
        assertTrue(h.peristiwa("akun")[0].getBoolean("berhasil"))
        assertTrue(h.peristiwa("akun")[0].getJSONObject("akun").getBoolean("instagram"))
        assertFalse(h.kirim("akun-keluar", data("situs" to "instagram")).getJSONObject("hasil").getBoolean("instagram"))
        assertFalse(berkas.exists())
    }

    @Test
    fun lisensi() {
        val h = Halaman()
        val l = h.kirim("lisensi").getJSONObject("hasil")
        assertFalse(l.getBoolean("aktif"))
        assertTrue(l.getString("perangkat").matches(Regex("[0-9a-f]{32}")))
        assertEquals("android", l.getString("platform"))

        // a token signed with a key other than the licence server's
        val kunci = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val isi = JSONObject().put("perangkat", l.getString("perangkat")).put("sumber", "beli").put("sampai", 0).toString().toByteArray()
        val tanda = Signature.getInstance("SHA256withECDSA").apply { initSign(kunci.private); update(isi) }.sign()
        fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        assertEquals("Lisensi dari server tidak sah untuk perangkat ini.",
            h.kirim("lisensi", data("token" to b64(isi) + "." + b64(tanda))).getString("galat"))
        assertFalse(h.kirim("lisensi").getJSONObject("hasil").getBoolean("aktif"))
        assertFalse(h.kirim("lisensi-cabut").getJSONObject("hasil").getBoolean("aktif"))
    }

    @Test
    fun kabarBaru() {
        val h = Halaman()
        Halaman()
        val cek = h.aktivitas.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(CekVersi::class.java.name, cek.service.className)
        assertEquals(12 * 60 * 60 * 1000L, cek.intervalMillis)
        assertTrue(cek.isPersisted)

        assertTrue(h.kirim("kabar-baru", data("versi" to "0.3.0")).getBoolean("hasil"))
        val n = shadowOf(h.aktivitas.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Sedot versi 0.3.0 siap", n.extras.getString(Notification.EXTRA_TITLE))
        val ketuk = shadowOf(n.contentIntent).savedIntent
        assertEquals("perbarui", ketuk.getStringExtra("aksi"))
        h.kendali.newIntent(ketuk)
        assertTrue(h.tunggu(5) { h.peristiwa("perbarui").isNotEmpty() })
    }

    @Test
    fun perbaruiApp() {
        val h = Halaman()
        val apk = ByteArray(200_000) { it.toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val minta = data("versi" to "0.3.0", "url" to sajikan(apk, "application/vnd.android.package-archive"), "sha256" to sha)
        val berkas = File(h.aktivitas.cacheDir, "pembaruan/sedot-0.3.0.apk")
        assertTrue(h.kirim("perbarui-app", minta).getString("galat").startsWith("Izinkan Sedot memasang pembaruan"))
        assertFalse(berkas.exists())

        shadowOf(h.aktivitas.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("Berkas pembaruan rusak, coba lagi.", h.kirim("perbarui-app", JSONObject(minta.toString()).put("sha256", "00")).getString("galat"))
        assertFalse(berkas.exists())
        assertTrue(h.kirim("perbarui-app", minta).getBoolean("hasil"))
        val kabar = h.peristiwa("pembaruan")
        assertEquals(100, kabar.last { it.has("persen") }.getInt("persen"))
        assertEquals("pasang", kabar.last().getString("tahap"))
        val pasang = shadowOf(h.aktivitas).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", pasang.type)
        assertEquals("content", pasang.data!!.scheme)
        assertTrue(pasang.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
