/*
 * Hosts a WebView that loads a bundled HTML UI from the APK assets and talks to it in JSON both
 * ways. Page script calls SedotAndroid.kirim with an object holding rid, perintah and data. The
 * request runs on a worker thread through jalankan, and the reply echoes rid with ok plus either
 * hasil or galat. Unrequested events such as task updates, engine ready, incoming links, account
 * results and update progress go out through pancar into window.__sedotTerima on the UI thread.
 * Mesin and Pro are set up in onCreate before the page loads, and the listener and ready callback
 * are detached in onDestroy.
 */
package com.sollanix.sedot

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Aktivitas utama: mengikat WebView UI dengan Mesin lewat jembatan JSON. */
class MainActivity : Activity() {

    /**
     * Assigned in onCreate; kirimKeHalaman, onBackPressed and onDestroy all rely on that having
     * happened.
     */
    private lateinit var web: WebView
    /**
     * Each bridge request runs here, so slow or blocking work ("tempel" waiting on the UI thread,
     * update downloads) stalls neither the JavaScript bridge thread nor the main thread.
     */
    private val kerja = Executors.newCachedThreadPool()
    /**
     * Held in a field so the same instance given to Mesin.dengar can be handed to Mesin.lepas in
     * onDestroy.
     */
    private val pendengar: (Mesin.Tugas) -> Unit = { t ->
        pancar(JSONObject().put("peristiwa", "tugas").put("tugas", t.json()))
    }

    inner class Jembatan {
        @JavascriptInterface
        fun kirim(mentah: String) {
            // The JavaScript call returns at once with nothing. The answer arrives later through
            // kirimKeHalaman, and the page matches it to its request by rid.
            kerja.execute {
                // Declared outside the try so the error reply can still carry the id. If parsing
                // fails first, rid stays null, and org.json's put with a null value leaves the key
                // out.
                var rid: Any? = null
                try {
                    val o = JSONObject(mentah)
                    rid = o.opt("rid")
                    // A missing perintah becomes an empty string, which falls to the throwing else
                    // branch. A missing data becomes an empty object, so any getString on it
                    // throws and is reported as galat.
                    val hasil = jalankan(o.optString("perintah"), o.optJSONObject("data") ?: JSONObject())
                    // A null result is swapped for JSONObject.NULL; a plain null would drop the
                    // hasil key entirely.
                    kirimKeHalaman(
                        JSONObject().put("rid", rid).put("ok", true).put("hasil", hasil ?: JSONObject.NULL).toString()
                    )
                } catch (e: Throwable) {
                    // jalankan raises user-facing messages through Kotlin's error(), which throws
                    // IllegalStateException. Those go only to the page; every other failure is
                    // also logged.
                    if (e !is IllegalStateException) Log.e("Sedot", "perintah gagal", e)
                    kirimKeHalaman(
                        JSONObject().put("rid", rid).put("ok", false)
                            .put("galat", e.message ?: e.toString()).toString()
                    )
                }
            }
        }
    }

    @Volatile
    private var aksiAwal: String? = null

    /** Tautan "Buka dengan/Bagikan → Sedot" yang diserahkan ke UI lewat perintah "awal". */
    @Volatile
    private var tautanMasuk: String? = null

    /** UI sudah selesai dimuat. */
    internal var halamanSiap = false

    /**
     * Mesin and Pro are initialised before the page is loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Mesin.init(this)
        // Pro disiapkan sebelum WebView memuat UI
        Pro.init(this)
        // jadwalkan pemeriksaan versi; kegagalan diabaikan
        runCatching { CekVersi.jadwalkan(this) }
        // Kept until the page asks for it with "awal".
        aksiAwal = intent?.getStringExtra("aksi")
        tautanMasuk = tautanDari(intent)
        window.statusBarColor = Color.rgb(14, 16, 19)

        web = WebView(this).apply {
            setBackgroundColor(Color.rgb(14, 16, 19))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
        }
        // geser konten dari tepi layar (status bar, gesture bar) + atas keyboard
        ViewCompat.setOnApplyWindowInsetsListener(web) { v, insets ->
            val m = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            // The padding uses the combined insets of the system bars and the keyboard, so the
            // bottom edge grows while the keyboard is shown. The insets are returned without being
            // consumed.
            v.setPadding(m.left, m.top, m.right, m.bottom)
            insets
        }

        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        web.webViewClient = object : WebViewClient() {
            // For paths outside /assets/, the loader returns null and the WebView fetches the
            // request normally.
            override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest) = loader.shouldInterceptRequest(r.url)
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                // Only the asset host stays inside the WebView. Other links go to external apps,
                // and the in-page navigation is cancelled even when no app can open the link.
                if (r.url.host == "appassets.androidplatform.net") return false
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, r.url)) }
                return true
            }
            // Set once and never reset; onNewIntent uses it to choose between sending a link now
            // and parking it.
            override fun onPageFinished(v: WebView, url: String) { halamanSiap = true }
        }
        // The page must call the object by this exact name.
        web.addJavascriptInterface(Jembatan(), "SedotAndroid")
        setContentView(web)
        web.loadUrl("https://appassets.androidplatform.net/assets/ui/index.html")

        // Events fired before the page defines __sedotTerima are dropped by the guard in
        // kirimKeHalaman. The page gets the current state through "awal" instead.
        Mesin.dengar(pendengar)
        Mesin.saatSiap = {
            pancar(JSONObject().put("peristiwa", "siap").put("mesin", Mesin.versi()))
        }

        // intent meminta folder unduhan dibuka
        if (intent?.getStringExtra("aksi") == "folder") kerja.execute { runCatching { bukaFolder() } }

        // Notification permission exists only from API 33. Storage write permission is needed
        // below API 29, where simpanGambar writes straight to the Pictures folder.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        if (Build.VERSION.SDK_INT < 29 &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
        }
    }

    /** Intent baru ke aktivitas yang sudah berjalan: folder, pembaruan, atau tautan masuk. */
    override fun onNewIntent(intent: Intent) {
        // Checks run in order: open folder, announce update, then incoming link. The first match
        // ends the method.
        super.onNewIntent(intent)
        if (intent.getStringExtra("aksi") == "folder") {
            kerja.execute { runCatching { bukaFolder() } }
            return
        }
        if (intent.getStringExtra("aksi") == "perbarui") {
            pancar(JSONObject().put("peristiwa", "perbarui"))
            return
        }
        val tautan = tautanDari(intent) ?: return
        // If the page has not finished loading, the link is parked; a newer link replaces any link
        // still waiting.
        if (halamanSiap) pancar(JSONObject().put("peristiwa", "tautan").put("url", tautan))
        else tautanMasuk = tautan // UI belum siap; diambil lewat awal
    }

    /**
     * Handles only the login screen started by "akun-masuk". Account status is re-read whatever
     * the outcome, and berhasil is true only for RESULT_OK.
     */
    @Deprecated("hasil aktivitas masuk")
    override fun onActivityResult(kode: Int, hasil: Int, data: Intent?) {
        super.onActivityResult(kode, hasil, data)
        if (kode == KODE_MASUK) {
            pancar(
                JSONObject()
                    .put("peristiwa", "akun")
                    .put("akun", Akun.status(this))
                    .put("berhasil", hasil == RESULT_OK)
            )
        }
    }

    /**
     * The listener and ready callback are detached before the WebView is destroyed; kirimKeHalaman
     * also checks isDestroyed for worker threads still finishing.
     */
    override fun onDestroy() {
        Mesin.lepas(pendengar)
        Mesin.saatSiap = null
        web.destroy()
        super.onDestroy()
    }

    /** Buka folder unduhan di pengelola berkas bawaan (cadangan bila sistem menolak). */
    private fun bukaFolder() {
        // Builds a Storage Access Framework document URI for Download/Sedot on primary storage.
        val uri = DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents", "primary:" + Environment.DIRECTORY_DOWNLOADS + "/Sedot"
        )
        val opsi = listOf(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "vnd.android.document/directory"),
            Intent(DownloadManager.ACTION_VIEW_DOWNLOADS),
        )
        // Tries each intent in order and stops at the first one that starts; a failed start falls
        // through to the next.
        for (o in opsi) {
            try { startActivity(o.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return } catch (_: Exception) {}
        }
        // Throws IllegalStateException. From the bridge this becomes galat; from onCreate and
        // onNewIntent, runCatching swallows it.
        error("Buka app Berkas, lalu folder Download/Sedot.")
    }

    /**
     * Simpan PNG ke galeri (Pictures/Sedot). Android 10+ lewat MediaStore; yang lebih lama ke
     * folder Pictures/Sedot + pindai galeri. Mengembalikan lokasi berkas yang disimpan.
     */
    private fun simpanGambar(dataUrl: String, namaMinta: String): String {
        // Drops everything up to and including "base64,". If that marker is absent, the whole
        // string is decoded.
        val bytes = Base64.decode(dataUrl.substringAfter("base64,"), Base64.DEFAULT)
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, and
        // the result is cut to 60 characters. For example, "qris toko #1.png" becomes
        // "qris_toko__1.png".
        val nama = namaMinta.replace(Regex("[^A-Za-z0-9._-]"), "_").take(60)
            .ifEmpty { "qris-sedot.png" }
        if (Build.VERSION.SDK_INT >= 29) {
            val l = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, nama)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Sedot")
            }
            // The insert can return null, which is turned into an error message for the page.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, l)
                ?: error("Galeri menolak menyimpan")
            contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        } else {
            val dir = java.io.File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Sedot"
            ).apply { mkdirs() }
            // A file of the same name is overwritten. The scan then makes the file visible in
            // gallery apps.
            val berkas = java.io.File(dir, nama).apply { writeBytes(bytes) }
            @Suppress("DEPRECATION")
            android.media.MediaScannerConnection.scanFile(
                this, arrayOf(berkas.absolutePath), arrayOf("image/png"), null
            )
        }
        // Built from the cleaned name, not read back from storage.
        return "Pictures/Sedot/$nama"
    }

    /**
     * The script closes the first open .lembar.buka element and returns 1. The callback gets the
     * JSON-serialised result, so the activity exits only when nothing was closed.
     */
    @Deprecated("tombol kembali")
    override fun onBackPressed() {
        // tutup panel/overlay yang terbuka dulu sebelum keluar
        web.evaluateJavascript(
            "(()=>{const l=document.querySelector('.lembar.buka');if(l){l.classList.remove('buka');return 1}return 0})()"
        ) { if (it != "1") super.onBackPressed() }
    }

    // ── Bagikan ke Sedot / Buka dengan … ───────────────────────────

    private fun tautanDari(i: Intent?): String? {
        if (i == null) return null
        // A view intent carries the link as its data URI; a share intent carries it in the shared
        // text.
        val raw = when (i.action) {
            Intent.ACTION_VIEW -> i.dataString
            Intent.ACTION_SEND -> i.getStringExtra(Intent.EXTRA_TEXT)
            else -> null
        } ?: return null
        return Regex("https?://[^\\s<>\"']+").find(raw)?.value?.trimEnd(')', ',', '.', ';', '!', '?')
    }

    // ── Jembatan perintah ↔ peristiwa ──────────────────────────────

    private fun pancar(o: JSONObject) = kirimKeHalaman(o.toString())

    /**
     * evaluateJavascript must run on the UI thread. The isDestroyed check skips sends after
     * onDestroy.
     */
    private fun kirimKeHalaman(json: String) = runOnUiThread {
        if (!isDestroyed) {
            // JSONObject.quote turns the JSON text into a JavaScript string literal. The && guard
            // skips the call while the page's handler is undefined.
            web.evaluateJavascript("window.__sedotTerima&&__sedotTerima(${JSONObject.quote(json)})", null)
        }
    }

    /**
     * Runs on a worker thread. The return value becomes hasil, and any throw becomes galat.
     */
    private fun jalankan(perintah: String, d: JSONObject): Any? = when (perintah) {
        "awal" -> JSONObject().apply {
            put("versi", BuildConfig.VERSION_NAME)
            put("folder", "Download/Sedot")
            put("bisaClipboard", false)
            val siap = Mesin.sudahSiap()
            put("siap", siap)
            put("mesin", if (siap) Mesin.versi() else "menyiapkan mesin…")
            put("tugas", JSONArray(Mesin.daftar().map { it.json() }))
            put("lisensi", Pro.json())
            put("akun", Akun.status(this@MainActivity))
            // The action and the parked link are handed over once, then cleared so a later "awal"
            // does not repeat them.
            aksiAwal?.let { put("aksi", it); aksiAwal = null }
            tautanMasuk?.let { put("tautanMasuk", it); tautanMasuk = null }
        }
        "unduh" -> {
            // argumen unduhan (dan cadangannya) diperiksa Gerbang di sisi native
            val aktif = Pro.aktif()
            // The main argument list and the optional fallback list are both checked against the
            // same Pro state before the task is queued.
            Gerbang.periksa(Mesin.Tugas.daftar(d.optJSONArray("args")), aktif)
            if (d.has("cadangan") && !d.isNull("cadangan")) {
                Gerbang.periksa(Mesin.Tugas.daftar(d.optJSONArray("cadangan")), aktif)
            }
            JSONObject().put("id", Mesin.tambah(d).id)
        }
        "ulangi" -> { Mesin.ulangi(d.getString("id")); true }
        "batal" -> { Mesin.batal(d.getString("id")); true }
        "hapus" -> { Mesin.hapus(d.getString("id")); true }
        "info" -> Mesin.info(d.getString("url"))
        "daftar" -> Mesin.daftarPutar(d.getString("url"))
        "tempel" -> {
            // isi clipboard dibaca di main thread
            var teks = ""
            // The clipboard is read on the main thread while this worker waits on the latch. If it
            // were called from the main thread, it would wait forever.
            val selesai = CountDownLatch(1)
            runOnUiThread {
                val cb = getSystemService(ClipboardManager::class.java)
                // Gives an empty string when there is no clip or the clip has no items.
                teks = cb.primaryClip?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
                selesai.countDown()
            }
            selesai.await()
            JSONObject().put("teks", teks)
        }
        "buka" -> {
            // Fails unless the task exists and already has a file URI. The MIME type picks an
            // audio or video player.
            val t = Mesin.ambil(d.getString("id")); val uri = t?.uri
            if (t != null && uri != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(uri), if (t.audio) "audio/*" else "video/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try { startActivity(intent); true } catch (_: Exception) { error("Tidak ada app pemutar untuk berkas ini.") }
            } else error("Berkasnya belum ada.")
        }
        "akun" -> Akun.status(this)
        "akun-masuk" -> {
            val situs = d.getString("situs")
            // Only sites listed in BerkasKuki.SITUS are accepted.
            if (situs !in BerkasKuki.SITUS) throw IllegalArgumentException("situs tidak dikenal")
            // The reply only confirms that login started. The outcome arrives later as an "akun"
            // event from onActivityResult.
            runOnUiThread {
                startActivityForResult(
                    Intent(this, MasukActivity::class.java).putExtra("situs", situs), KODE_MASUK
                )
            }
            JSONObject().put("mulai", true)
        }
        "akun-keluar" -> {
            val situs = d.getString("situs")
            if (situs !in BerkasKuki.SITUS) throw IllegalArgumentException("situs tidak dikenal")
            Akun.keluar(this, situs)
            Akun.status(this)
        }
        "perbarui" -> JSONObject().put("pesan", Mesin.perbarui()).put("mesin", Mesin.versi())
        "lisensi" -> {
            // An empty or missing token saves nothing and just returns the current licence state.
            d.optString("token").takeIf { it.isNotEmpty() }?.let { Pro.simpan(it) }
            Pro.json()
        }
        "lisensi-cabut" -> { Pro.cabut(); Pro.json() }
        "simpan-gambar" -> JSONObject().put(
            "nama", simpanGambar(d.getString("data"), d.optString("nama", "qris-sedot.png"))
        )
        "atur" -> true
        // Buka app Berkas di folder app-ini (Download/Sedot) via tautan folder SAF
        "folder" -> { bukaFolder(); true }
        "buka-tautan" -> {
            // hanya tautan https yang dibuka keluar
            val uri = Uri.parse(d.getString("url"))
            // Only the https scheme is opened externally; anything else is rejected.
            if (uri.scheme != "https") throw IllegalArgumentException("tautan tidak sah")
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } catch (_: Exception) { error("Tidak ada app untuk membuka tautan ini.") }
        }
        "kabar-baru" -> { Pembaru.kabarkan(this, d.getString("versi")); true }
        "perbarui-app" -> {
            // Install permission is checked before anything is downloaded.
            if (!Pembaru.bolehPasang(this)) {
                error("Izinkan Sedot memasang pembaruan (Izinkan dari sumber ini), lalu ketuk Perbarui lagi.")
            }
            // Blocks this worker until the download ends. Each progress callback becomes a
            // "pembaruan" event.
            val berkas = Pembaru.unduh(
                this, d.getString("versi"), d.getString("url"), d.getString("sha256")
            ) { persen ->
                pancar(JSONObject().put("peristiwa", "pembaruan").put("persen", persen))
            }
            pancar(JSONObject().put("peristiwa", "pembaruan").put("tahap", "pasang"))
            // The installer is started on the UI thread after the "pasang" stage event.
            runOnUiThread { Pembaru.pasang(this, berkas) }
            true
        }
        else -> throw IllegalArgumentException("perintah tak dikenal: $perintah")
    }

    companion object {
        /**
         * Shared by startActivityForResult in "akun-masuk" and the check in onActivityResult.
         */
        const val KODE_MASUK = 41
    }
}
