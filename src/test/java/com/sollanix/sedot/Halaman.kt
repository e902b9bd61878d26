package com.sollanix.sedot

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Records every script that the activity evaluates in its WebView, in order. */
@Implements(WebView::class)
class RekamanWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        synchronized(skrip) { skrip += script }
    }

    companion object { val skrip = ArrayList<String>() }
}

/**
 * The device's MediaStore, as Android keeps it: a row and a file under external storage for each
 * insert. Robolectric's own one refuses video files under Download/, which Android takes.
 */
class GudangMedia : ContentProvider() {
    private val baris = HashMap<Long, ContentValues>()
    private fun isi(uri: Uri) = baris.getValue(ContentUris.parseId(uri))
    fun berkas(uri: Uri) = File(Environment.getExternalStorageDirectory(),
        isi(uri).getAsString("relative_path") + "/" + isi(uri).getAsString("_display_name"))

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri = synchronized(baris) {
        (baris.size + 1L).also { baris[it] = ContentValues(v) }.let { ContentUris.withAppendedId(uri, it) }
    }
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1.also { isi(uri).putAll(v) }
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 1.also { berkas(uri).delete() }
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p).apply { addRow(p!!.map { isi(uri).get(it) }) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(berkas(uri).apply { parentFile!!.mkdirs() }, ParcelFileDescriptor.parseMode(mode))
}

/**
 * Plays the page's part: starts MainActivity as the launcher does, sends commands through the
 * object it registers as "SedotAndroid", and reads the replies and events it sends back.
 * Needs @Config(shadows = [RekamanWebView::class]).
 */
class Halaman(intent: Intent? = null) {
    private var dibaca = synchronized(RekamanWebView.skrip) { RekamanWebView.skrip.size }
    val media: GudangMedia = Robolectric.setupContentProvider(GudangMedia::class.java, "media")
    val kendali = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val aktivitas: MainActivity = kendali.get()
    val web = aktivitas.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val jembatan = shadowOf(web).getJavascriptInterface("SedotAndroid") as MainActivity.Jembatan
    private var rid = 0
    /** Every reply and event so far, in order. */
    val pesan = ArrayList<JSONObject>()

    /** The page has loaded (as the WebView would report). */
    fun dimuat() = shadowOf(web).webViewClient.onPageFinished(web, "https://appassets.androidplatform.net/assets/ui/index.html")

    /** Runs the main looper and collects what the activity sent, until [selesai] or the time is up. */
    fun tunggu(detik: Int = 60, selesai: () -> Boolean = { false }): Boolean {
        val batas = System.currentTimeMillis() + detik * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            synchronized(RekamanWebView.skrip) {
                while (dibaca < RekamanWebView.skrip.size) {
                    val s = RekamanWebView.skrip[dibaca++]
                    if (s.startsWith("window.__sedotTerima")) {
                        val teks = JSONTokener(s.substring(s.indexOf("__sedotTerima(\"") + 14, s.length - 1)).nextValue()
                        pesan += JSONObject(teks as String)
                    }
                }
            }
            if (selesai()) return true
            if (System.currentTimeMillis() > batas) return false
            Thread.sleep(20)
        }
    }

    /** Sends a command as the page does and waits for its reply. */
    fun kirim(perintah: String, data: JSONObject = JSONObject(), detik: Int = 60): JSONObject {
        val id = ++rid
        jembatan.kirim(JSONObject().put("rid", id).put("perintah", perintah).put("data", data).toString())
        tunggu(detik) { balasan(id) != null }
        return balasan(id) ?: error("no reply to $perintah")
    }

    fun balasan(id: Int) = pesan.firstOrNull { it.optInt("rid", -1) == id }

    /** Events with that name, in order. */
    fun peristiwa(nama: String) = pesan.filter { it.optString("peristiwa") == nama }

    /** The task as its last `tugas` event showed it. */
    fun tugas(id: String) = peristiwa("tugas").map { it.getJSONObject("tugas") }.lastOrNull { it.getString("id") == id }

    /** Queues a download as the page does; answers its id. */
    fun unduh(url: String, args: List<String>, cadangan: List<String>? = null, judul: String = "klip"): String {
        val d = JSONObject().put("url", url).put("judul", judul).put("args", JSONArray(args)).put("cadangan", cadangan?.let(::JSONArray))
        val r = kirim("unduh", d)
        return r.optJSONObject("hasil")?.getString("id") ?: error(r.getString("galat"))
    }

    /** Waits until the task's last event shows [status]. */
    fun tunggu(id: String, status: String, detik: Int = 120) = tunggu(detik) { tugas(id)?.getString("status") == status }
}

/**
 * Serves [isi] on 127.0.0.1 as a direct file of type [tipe], in 10 KB pieces [jeda] ms apart;
 * the first [tolak] requests are answered 403.
 */
fun sajikan(isi: ByteArray, tipe: String = "video/mp4", jeda: Long = 0, tolak: Int = 0): String {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    var ditolak = 0
    server.createContext("/") { x ->
        runCatching {
            if (synchronized(server) { ditolak++ < tolak }) x.sendResponseHeaders(403, -1)
            else {
                x.responseHeaders.add("Content-Type", tipe)
                x.sendResponseHeaders(200, isi.size.toLong())
                for (i in isi.indices step 10_000) {
                    x.responseBody.write(isi, i, minOf(10_000, isi.size - i)); x.responseBody.flush()
                    Thread.sleep(jeda)
                }
            }
        }
        x.close()
    }
    server.executor = Executors.newCachedThreadPool()
    server.start()
    return "http://127.0.0.1:${server.address.port}/klip.${tipe.substringAfter('/')}"
}
