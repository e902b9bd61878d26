/*
 * A single shared download queue that runs yt-dlp through youtubedl-android (with FFmpeg and
 * aria2c), lets up to MAKS_JALAN tasks run at once, and saves every task to tugas.json. init loads
 * the saved tasks, then on a worker thread unpacks the tools, may update yt-dlp, releases the siap
 * latch and starts the queue; a scheduled monitor checks every 5 seconds for stalled aria2c
 * downloads. The public operations (tambah, batal, ulangi, hapus, berhenti) change a Tugas under
 * the kunci lock, notify listeners, save, and call giliran, which moves queued tasks into jalan
 * and hands each one to jalankan. Each worker passes yt-dlp output lines to baris, and selesai
 * then decides what happens next: retry, switch to the fallback arguments, fail, or copy the
 * result to Downloads.
 */
package com.sollanix.sedot

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import com.yausername.aria2c.Aria2c
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inti sedot: antrean unduhan dengan yt-dlp (+ aria2c).
 * Daftar antre disimpan ke filesDir/tugas.json.
 */
object Mesin {

    private const val TAG = "Sedot"
    /**
     * giliran counts free slots as MAKS_JALAN minus the size of jalan; with 2 tasks running, only
     * one more queued task is started.
     */
    const val MAKS_JALAN = 3

    /** versi yang dilaporkan kalau yt-dlp belum pernah diperbarui */
    private const val VERSI_BAWAAN = "2025.11.12"
    /** jeda cek pembaruan otomatis yt-dlp: 3 hari */
    private const val CEK_PEMBARUAN_MS = 3L * 24 * 60 * 60 * 1000

    /** unduhan yang nggak ada perkembangan berapa lama dianggap macet */
    private const val BATAS_MACET_MS = 30_000L

    /**
     * Set once in init; any use before init throws, because the property is lateinit.
     */
    private lateinit var app: Context
    /**
     * Guards daftar, jalan, kotor and the mutable Tugas fields that workers, the monitor and
     * callers all touch.
     */
    private val kunci = Any()
    /**
     * All tasks in insertion order; muat fills it and simpan writes it out.
     */
    private val daftar = ArrayList<Tugas>()
    /**
     * Ids currently handed to a worker; selesai removes them, and the size of this set caps
     * concurrency.
     */
    private val jalan = HashSet<String>()
    /**
     * Marks changes that are not yet saved; simpan clears it and awasi saves when it is set.
     */
    private var kotor = false
    /**
     * Set by berhenti so that giliran starts nothing; tambah and ulangi clear it.
     */
    @Volatile private var ditahan = false
    /**
     * Becomes true once an info request succeeds only without --no-js-runtimes; from then on,
     * every request drops that flag.
     */
    @Volatile private var pakaiJs = false
    /**
     * Runs the init work and one thread per running task.
     */
    private val pelaksana = Executors.newCachedThreadPool()
    /**
     * Runs awasi every 5 seconds after an initial 5 second delay.
     */
    private val pengawas = Executors.newSingleThreadScheduledExecutor()
    /**
     * Counted down exactly once, after the init work, whether that work succeeded or failed.
     */
    private val siap = CountDownLatch(1)
    /**
     * Holds the init error message; while it is non-null, tungguSiap returns false.
     */
    @Volatile var galatAwal: String? = null ; private set

    /** Mesin siap: dipanggil SEKALI saat init sukses atau gagal. */
    @Volatile var saatSiap: (() -> Unit)? = null

    /** opsi yt-dlp tanpa runtime JS, kecuali JS sudah terbukti perlu */
    private val tanpaJs get() = if (pakaiJs) emptyList<String>() else listOf("--no-js-runtimes")

    /** pesan galat YouTube yang menandakan perlu kuki akun */
    private val polaAkunYt = Regex(
        "(?i)sign in to confirm|age.restricted|inappropriate for some users|" +
                "members.only|join this channel|private video|use --cookies"
    )

    /**
     * One download task. The constructor fields are the request; the mutable fields below it track
     * progress and are changed under kunci.
     */
    class Tugas(
        val id: String,
        val url: String,
        var judul: String,
        val sampul: String?,
        val label: String?,
        val audio: Boolean,
        val args: List<String>,
        val cadangan: List<String>?,
        val dibuat: Long,
    ) {
        var status = "antre"        // antre | jalan | ulang | gabung | selesai | gagal | batal
        var persen = 0.0
        var kecepatan = 0.0
        var eta = 0.0
        var unduh = 0L
        var total = 0L
        // Counts BAGIAN lines seen; awasi only checks a task for stalling after its first part has
        // started.
        var bagian = 0
        // The output path reported by yt-dlp; after the copy to Downloads it is replaced with the
        // display name.
        var berkas: String? = null
        var uri: String? = null
        var ukuranAkhir = 0L
        var galat: String? = null
        // When true, jalankan uses cadangan instead of args.
        var pakaiCadangan = false
        var dicobaUlang = false      // galat sesaat udah dicoba ulang sekali?

        // Volatile because other threads set it; it tells baris and selesai that the process was
        // stopped on purpose.
        @Volatile var dibatalkan = false
        // Updated only when the byte count actually changes, so awasi can tell a stall from a slow
        // line rate.
        var terakhirMaju = System.currentTimeMillis()
        var baytTerakhir = 0L  // unduh saat progres terakhir
        var terakhirKabar = 0L   // throttle broadcast, jangan jebol layar

        // simpan passes lengkap=true to add the uri, the retry flags and the argument lists that
        // dari needs to restore a task. dari does not read unduh, kecepatan or eta back, so those
        // start at zero after loading.
        fun json(lengkap: Boolean = false): JSONObject = JSONObject().apply {
            put("id", id); put("url", url); put("judul", judul)
            put("sampul", sampul); put("label", label); put("audio", audio)
            put("status", status); put("persen", persen)
            put("kecepatan", kecepatan); put("eta", eta)
            put("unduh", unduh); put("total", total); put("bagian", bagian)
            put("berkas", berkas); put("ukuranAkhir", ukuranAkhir)
            put("galat", galat); put("dibuat", dibuat)
            if (lengkap) {
                put("uri", uri)
                put("pakaiCadangan", pakaiCadangan); put("dicobaUlang", dicobaUlang)
                put("args", JSONArray(args))
                // The key is left out when there is no fallback, so dari gets null from
                // optJSONArray.
                cadangan?.let { put("cadangan", JSONArray(it)) }
            }
        }

        companion object {
            /**
             * Missing optional strings become null through ifEmpty, and a missing status becomes
             * antre.
             */
            fun dari(o: JSONObject) = Tugas(
                id = o.getString("id"), url = o.getString("url"),
                judul = o.optString("judul"), sampul = o.optString("sampul").ifEmpty { null },
                label = o.optString("label").ifEmpty { null }, audio = o.optBoolean("audio"),
                args = daftar(o.optJSONArray("args")),
                cadangan = o.optJSONArray("cadangan")?.let(::daftar),
                dibuat = o.optLong("dibuat"),
            ).apply {
                status = o.optString("status", "antre")
                persen = o.optDouble("persen", 0.0)
                total = o.optLong("total"); bagian = o.optInt("bagian")
                berkas = o.optString("berkas").ifEmpty { null }
                uri = o.optString("uri").ifEmpty { null }
                ukuranAkhir = o.optLong("ukuranAkhir")
                galat = o.optString("galat").ifEmpty { null }
                pakaiCadangan = o.optBoolean("pakaiCadangan")
                dicobaUlang = o.optBoolean("dicobaUlang")
            }

            /**
             * A null array gives an empty list; a!! is only reached when the length is above zero,
             * so a is non-null there.
             */
            fun daftar(a: JSONArray?) =
                (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
        }

        // A task counts as alive while it is queued, running, merging or waiting to switch
        // downloaders; batal and ulangi only act according to this flag.
        val hidup get() = status == "antre" || status == "jalan" || status == "gabung" || status == "ulang"
    }

    // ── persiapan ────────────────────────────────────────────────────

    fun init(ctx: Context) {
        // A second call returns at once, so the tools, the monitor and the worker are set up only
        // once per process.
        if (::app.isInitialized) return
        app = ctx.applicationContext
        // Loads saved tasks synchronously, before the worker below can call giliran.
        muat()
        // Any Throwable is caught, so the steps after the try still run when init fails.
        pelaksana.execute {
            try {
                YoutubeDL.init(app)       // ekstrak python + yt-dlp ke filesDir
                FFmpeg.getInstance().init(app)
                Aria2c.getInstance().init(app)
                perbaruiOtomatis()
            } catch (e: Throwable) {
                galatAwal = e.message ?: e.toString()
                Log.e(TAG, "init", e)
            }
            // The latch is released even after a failure; tungguSiap then sees galatAwal and
            // returns false.
            siap.countDown()
            // Errors from the callback are swallowed so the queue still starts.
            runCatching { saatSiap?.invoke() }
            // Starts the tasks that muat restored to antre.
            giliran()
        }
        pengawas.scheduleWithFixedDelay({ awasi() }, 5, 5, TimeUnit.SECONDS)
    }

    /**
     * Perbarui yt-dlp otomatis kalau belum ada versi terpasang atau cek terakhir
     * sudah lewat CEK_PEMBARUAN_MS. Kegagalan cuma dicatat di log.
     */
    private fun perbaruiOtomatis() {
        // The last check time is kept under cekYtDlp in the sedot preferences, which perbarui also
        // writes.
        val sp = app.getSharedPreferences("sedot", Context.MODE_PRIVATE)
        // Skips the check when a version is installed and the last check was less than 3 days ago;
        // a check 2 days ago returns here.
        if (YoutubeDL.version(app) != null &&
            System.currentTimeMillis() - sp.getLong("cekYtDlp", 0) < CEK_PEMBARUAN_MS) return
        // Ends up holding either the UpdateStatus or the Throwable from the update.
        var hasil: Any? = null
        // updateYoutubeDL bisa nggak pernah balik kalau jaringan nyangkut; jangan bikin
        // init ikut nyangkut. Habis 60 detik, lanjut tanpa nunggu.
        val t = Thread { hasil = runCatching {
            YoutubeDL.updateYoutubeDL(app, YoutubeDL.UpdateChannel.STABLE)
        }.getOrElse { it } }
        t.start()
        // After 60 seconds, init goes on and the update thread keeps running on its own; hasil
        // then stays null.
        t.join(60_000)
        val status = hasil ?: "waktu habis"
        Log.i(TAG, "pembaruan yt-dlp otomatis: $status → ${versiYtDlp()}")
        // waktu cek cuma dicatat kalau pembaruan benar-benar selesai
        if (hasil is YoutubeDL.UpdateStatus)
            // Failures and timeouts leave the old time in place, so the next init tries again.
            sp.edit().putLong("cekYtDlp", System.currentTimeMillis()).apply()
    }

    /** versi yt-dlp yang terpasang, atau versi bawaan */
    private fun versiYtDlp() = YoutubeDL.version(app) ?: "$VERSI_BAWAAN (bawaan)"

    private fun youtube(url: String) = runCatching {
        Regex("(^|\\.)(youtube\\.com|youtu\\.be)$")
            .containsMatchIn(URI(url).host ?: "")
    }.getOrDefault(false)

    /** Tunggu mesin siap (paling lama 180 detik); false kalau init gagal. */
    fun tungguSiap(): Boolean {
        // Returns when the latch is released or after 180 s, whichever comes first; a timeout
        // gives false.
        return siap.await(180, TimeUnit.SECONDS) && galatAwal == null
    }

    /**
     * Does not look at galatAwal, so giliran still starts tasks after a failed init.
     */
    fun sudahSiap() = siap.count == 0L

    // ── event ────────────────────────────────────────────────────────

    private val pendengar = ArrayList<(Tugas) -> Unit>()

    /**
     * Listeners are called from worker, monitor and caller threads; kabarkan copies the list
     * first.
     */
    fun dengar(f: (Tugas) -> Unit) { synchronized(pendengar) { pendengar += f } }
    fun lepas(f: (Tugas) -> Unit) { synchronized(pendengar) { pendengar -= f } }

    // ── operasi antrean ──────────────────────────────────────────────

    fun daftar(): List<Tugas> = synchronized(kunci) { daftar.toList() }

    /**
     * Returns the live object, not a copy; its fields keep changing under kunci.
     */
    fun ambil(id: String): Tugas? = synchronized(kunci) { daftar.find { it.id == id } }

    fun adaYangHidup() = synchronized(kunci) { daftar.any { it.hidup } }

    /**
     * URL YouTube yang terbukti butuh kuki akun, diingat per URL.
     * Nilai true = URL itu juga butuh JS.
     */
    private val ytPerluKuki: MutableMap<String, Boolean> = ConcurrentHashMap()

    /** klien YouTube yang dipakai bersama kuki akun */
    private val KLIEN_YT_AKUN = listOf("--extractor-args", "youtube:player_client=default,web_safari")

    /** kuki akun untuk url; buat YouTube cuma kalau URL itu sudah terbukti butuh akun */
    private fun kuki(url: String): String? {
        // Without an account file there are no cookies; for YouTube, cookies are used only after
        // info has put the URL in ytPerluKuki, while other sites use them whenever a file exists.
        val k = Akun.berkasUntuk(app, url) ?: return null
        return if (youtube(url) && url !in ytPerluKuki) null else k
    }

    /**
     * Metadata (-J) untuk satu url, diminta langsung tanpa antrean.
     * YouTube dicoba tanpa akun dulu; kuki akun cuma kalau galatnya minta akun.
     */
    fun info(url: String): String {
        // YouTube is first tried without cookies; the account is tried only when the error asks
        // for it, first without JS and then with JS, and the result is stored in ytPerluKuki,
        // which jalankan reads later.
        Terlarang.periksa(url)
        if (!tungguSiap()) throw IllegalStateException("mesin gagal disiapkan: $galatAwal")
        // A URL known to need the account gets KLIEN_YT_AKUN; a stored true also allows JS. An
        // unknown URL only gets tanpaJs.
        val ekstra = ytPerluKuki[url]?.let { (if (it) emptyList<String>() else tanpaJs) + KLIEN_YT_AKUN }
            ?: tanpaJs
        return try { infoCoba(ekstra, url, kuki(url)) } catch (e: IllegalStateException) {
            val kuki = Akun.berkasUntuk(app, url)
            // Rethrows unless the URL is YouTube, a cookie file exists, the URL is not already
            // known and the message matches polaAkunYt.
            if (!youtube(url) || kuki == null || url in ytPerluKuki
                || !polaAkunYt.containsMatchIn(e.message ?: "")) throw e
            Log.i(TAG, "YouTube minta akun → ulang dengan cookie login")
            try {
                // dengan kuki, tanpa JS dulu
                infoMinta(url, tanpaJs + KLIEN_YT_AKUN, kuki)
                    .let { YoutubeDL.execute(it).out.also { ytPerluKuki[url] = false } }
            } catch (e2: Exception) {
                // dengan kuki, JS dibolehkan
                try { infoMinta(url, KLIEN_YT_AKUN, kuki).let {
                    // A URL that worked only this way is stored as true, so later requests for it
                    // drop --no-js-runtimes.
                    YoutubeDL.execute(it).out.also { ytPerluKuki[url] = true } }
                } catch (e3: Exception) { throw IllegalStateException(e3.message ?: e3.toString()) }
            }
        }
    }

    /**
     * -J prints one JSON object for the single video; ekstra options are added last.
     */
    private fun infoMinta(url: String, ekstra: List<String>, kuki: String?) =
        YoutubeDLRequest(url).apply {
            addOption("-J"); addOption("--no-playlist"); addOption("--no-warnings")
            addOption("--encoding", "utf-8")
            kuki?.let { addOption("--cookies", it) }
            addCommands(ekstra)
        }

    /**
     * If an error mentions formats, signatures or JS challenges but not private or removed videos,
     * the request is retried once with no extra options, which also drops KLIEN_YT_AKUN. Success
     * sets pakaiJs for every later request.
     */
    private fun infoCoba(ekstra: List<String>, url: String, kuki: String?): String {
        try { return YoutubeDL.execute(infoMinta(url, ekstra, kuki)).out } catch (e: Exception) {
            val p = e.message ?: e.toString()
            if (!pakaiJs && youtube(url) && Regex("(?i)format|javascript|challenge|n sig|signature|sabr")
                    .containsMatchIn(p) && !Regex("(?i)private|unavailable|removed|sign in").containsMatchIn(p)) {
                Log.w(TAG, "info tanpa JS gagal → coba QuickJS: ${p.take(200)}")
                try {
                    // tanpa opsi ekstra, jadi yt-dlp boleh pakai JS
                    val s = YoutubeDL.execute(infoMinta(url, emptyList(), kuki)).out
                    // This change is global, so all later info, playlist and download requests
                    // allow JS.
                    pakaiJs = true; return s
                } catch (e2: Exception) { throw IllegalStateException(e2.message ?: e2.toString()) }
            }
            throw IllegalStateException(p)
        }
    }

    /**
     * Daftar video playlist YouTube, cepat lewat --flat-playlist.
     * Mix (list=RD) dibatasi 50 butir, playlist biasa 1000.
     */
    fun daftarPutar(url: String): String {
        Terlarang.periksa(url)
        // Only URLs whose site BerkasKuki reports as youtube are accepted; all others reach the
        // IllegalArgumentException below.
        if (BerkasKuki.situsUntuk(url) == "youtube") {
            if (!tungguSiap()) throw IllegalStateException("mesin gagal disiapkan: $galatAwal")
            val r = YoutubeDLRequest(url).apply {
                addOption("-J"); addOption("--flat-playlist")
                addOption("--yes-playlist")
                // A list value starting with RD right after ? or & limits the result to items 1 to
                // 50; for example, "watch?v=x&list=RDx" gives "1:50".
                addOption("--playlist-items", if (url.contains(Regex("[?&]list=RD"))) "1:50" else "1:1000")
                addOption("--no-warnings"); addOption("--encoding", "utf-8")
                addCommands(tanpaJs)
            }
            return try { YoutubeDL.execute(r).out } catch (e: Exception) {
                throw IllegalStateException(e.message ?: e.toString())
            }
        }
        throw IllegalArgumentException("Hanya playlist YouTube.")
    }

    /** versi yt-dlp, atau galat kalau mesin gagal disiapkan */
    fun versi(): String =
        if (tungguSiap()) "yt-dlp ${versiYtDlp()}" else "mesin gagal: $galatAwal"

    /** tarik versi yt-dlp terbaru. Tombolnya di pengaturan; otomatis dicek tiap CEK_PEMBARUAN_MS */
    fun perbarui(): String {
        // Waits for init like the other public calls.
        if (!tungguSiap()) throw IllegalStateException("mesin gagal disiapkan: $galatAwal")
        // Refuses while any task is alive, so yt-dlp is not replaced under a running download.
        if (adaYangHidup()) throw IllegalStateException(
            "Tunggu unduhan selesai dulu, baru perbarui mesin.")
        // Runs on the caller's thread with no timeout, unlike the automatic update.
        val s = YoutubeDL.updateYoutubeDL(app, YoutubeDL.UpdateChannel.STABLE)
        // catat waktu cek supaya pembaruan otomatis berikutnya menunggu lagi
        app.getSharedPreferences("sedot", Context.MODE_PRIVATE).edit()
            .putLong("cekYtDlp", System.currentTimeMillis()).apply()
        // The check time is written whatever the status, then the status picks the message.
        return when (s) {
            YoutubeDL.UpdateStatus.DONE -> "Mesin diperbarui ke ${versiYtDlp()}."
            YoutubeDL.UpdateStatus.ALREADY_UP_TO_DATE -> "Mesin sudah versi terbaru (${versiYtDlp()})."
            else -> "Tidak ada perubahan."
        }
    }

    /**
     * The url is checked by Terlarang and the arguments are filtered by Argumen.saring before the
     * task exists; an exception from either means nothing is queued.
     */
    fun tambah(p: JSONObject): Tugas {
        Terlarang.periksa(p.optString("url"))
        val args = Argumen.saring(Tugas.daftar(p.optJSONArray("args")))
        val cadangan = p.optJSONArray("cadangan")?.let { Argumen.saring(Tugas.daftar(it)) }
        val url = p.getString("url")
        // uji susun argumen sejak awal; hasilnya nggak dipakai di sini
        Argumen.susun(args, url, "/h", "/s", "libaria2c.so")
        // The id is the current milliseconds in hex followed by a random value in hex; because
        // 4096..65535 is 0x1000..0xFFFF, the random part is always 4 hex digits, for example 4096
        // gives "1000".
        val t = Tugas(
            id = "%x%x".format(System.currentTimeMillis(), (4096..65535).random()),
            url = url,
            judul = p.optString("judul").ifBlank { url },
            sampul = p.optString("sampul").ifEmpty { null },
            label = p.optString("label").ifEmpty { null },
            audio = p.optBoolean("audio"),
            args = args, cadangan = cadangan,
            dibuat = System.currentTimeMillis(),
        )
        // perkiraan ukuran dari pemanggil, kalau ada
        t.total = p.optLong("ukuran")
        // The task is added under the lock and marked unsaved; then listeners are told, it is
        // saved, and giliran may start it.
        synchronized(kunci) { daftar += t; kotor = true }
        ditahan = false   // unduhan baru membuka lagi antrean yang ditahan
        kabarkan(t)
        simpan()
        giliran()
        return t
    }

    /** batalkan yang lagi jalan maupun yang masih antre */
    fun batal(id: String) {
        // Unknown ids are ignored.
        val t = ambil(id) ?: return
        synchronized(kunci) {
            // A task that is already finished, failed or cancelled is left alone.
            if (!t.hidup) return
            t.status = "batal"; t.kecepatan = 0.0
            // dibatalkan makes selesai record batal rather than a failure, and makes baris ignore
            // late progress lines.
            t.dibatalkan = true
            kotor = true
        }
        // The process is killed outside the lock.
        hentikan(t)
        kabarkan(t)
        giliran()
    }

    /** ulangi unduhan yang gagal atau dibatalkan */
    fun ulangi(id: String) {
        // Only tasks that are no longer alive can be retried.
        val t = ambil(id) ?: return
        synchronized(kunci) {
            if (t.hidup) return
            // Clearing pakaiCadangan and dicobaUlang makes the aria2c fallback and the single
            // transient retry available again; total is kept.
            t.status = "antre"; t.galat = null; t.persen = 0.0; t.unduh = 0; t.bagian = 0; t.pakaiCadangan = false; t.dicobaUlang = false
            t.dibatalkan = false
            kotor = true
        }
        ditahan = false
        kabarkan(t)
        giliran()
    }

    /** urusan antrean: buang dari daftar + bersihkan sisanya */
    fun hapus(id: String) {
        // batal() stops the process first. The worker's selesai() then finds the id gone and
        // deletes its temp folder; a task with no worker has its folder deleted here.
        batal(id)
        // Removal happens under the lock so selesai, which checks whether the id is still in
        // daftar, sees it.
        synchronized(kunci) {
            daftar.removeAll { it.id == id }; kotor = true
            // An id still in jalan means a worker will run selesai, and that deletes the folder.
            if (id !in jalan) File(folderSementara, id).deleteRecursively()
        }
        simpan()
    }

    // ── pelaksanaan ──────────────────────────────────────────────────

    private fun giliran() {
        // Nothing starts before init has finished or while berhenti is holding the queue.
        if (!sudahSiap() || ditahan) return
        val ambil = ArrayList<Tugas>()
        synchronized(kunci) {
            // Slots are used oldest first by dibuat: with 1 task running, ruang is 2, so the two
            // oldest antre tasks are taken.
            var ruang = MAKS_JALAN - jalan.size
            for (t in daftar.filter { it.status == "antre" }.sortedBy { it.dibuat }) {
                if (ruang-- <= 0) break
                // The status changes under the lock, so a concurrent giliran cannot pick the same
                // task.
                t.status = "jalan"; t.dibatalkan = false
                jalan += t.id; ambil += t
            }
        }
        // The download service is started before any worker runs.
        if (ambil.isNotEmpty()) LayananUnduh.nyalakan(app)
        ambil.forEach { pelaksana.execute { jalankan(it) } }
    }

    private fun jalankan(t: Tugas) {
        // cadangan replaces args only after a fallback switch and only when it exists.
        val a = if (t.pakaiCadangan && t.cadangan != null) t.cadangan else t.args
        val aria2 = Argumen.pakaiAria2(a)
        // Each task has its own temp folder; jadi receives the output and the folder is also the
        // path bunuhSisa looks for.
        val dir = File(folderSementara, t.id)
        val jadi = File(dir, "jadi")
        // 0 means success, -2 cancelled, 1 any other error.
        var kode = 1
        var galat = ""
        try {
            jadi.mkdirs()
            val req = YoutubeDLRequest(t.url).apply {
                // A URL stored as true allows JS; any stored URL also gets the account client
                // options.
                addCommands(Argumen.susun(a, t.url, jadi.absolutePath, dir.absolutePath, "libaria2c.so") +
                    (if (ytPerluKuki[t.url] == true) emptyList() else tanpaJs) +
                    (if (t.url in ytPerluKuki) KLIEN_YT_AKUN else emptyList()))
                // kuki akun, kalau ada dan boleh dipakai
                kuki(t.url)?.let { addOption("--cookies", it) }
            }
            Log.i(TAG, "mulai ${t.id} ${if (aria2) "aria2c" else "native"} ${t.url}")
            // Registering the process under t.id lets hentikan stop it with destroyProcessById;
            // each output line goes to baris.
            YoutubeDL.execute(req, t.id) { _, _, teks -> baris(t, teks) }
            kode = 0
        } catch (e: YoutubeDL.CanceledException) {
            kode = -2
        } catch (e: Exception) {
            galat = e.message ?: e.toString()
        }
        // bunuh proses sisa yang masih memakai folder sementara
        bunuhSisa(dir)
        // selesai runs in every case, so the slot in jalan is always released.
        selesai(t, kode, galat, aria2, dir, jadi)
    }

    private fun baris(t: Tugas, b: String) {
        // Lines that Progres cannot parse are ignored.
        val k = Progres.urai(b) ?: return
        // kabar is worked out under the lock, and listeners are called after the lock is released.
        val kabar = synchronized(kunci) {
            when (k.jenis) {
                Jenis.PROGRES -> {
                    // A late progress line must not turn a cancelled, switching or paused task back
                    // into "jalan".
                    if (t.status == "batal" || t.status == "ulang" || t.dibatalkan) return@synchronized false
                    t.status = "jalan"
                    k.unduh?.let { unduh ->
                        if (unduh != t.baytTerakhir) { t.baytTerakhir = unduh; t.terakhirMaju = System.currentTimeMillis() }
                        t.unduh = unduh
                    }
                    // A reported total of zero or less keeps the earlier total, which may be the
                    // caller's estimate.
                    k.total?.takeIf { it > 0 }?.let { t.total = it }
                    k.kecepatan?.let { t.kecepatan = it }
                    t.eta = k.eta ?: 0.0
                    // Example: 25 MB of 100 MB gives 25.0; without a total it is 0, and a count
                    // above the total is capped at 100.
                    t.persen = if (t.total > 0) (t.unduh * 100.0 / t.total).coerceIn(0.0, 100.0) else 0.0
                    // kabar ke UI paling sering tiap 250 ms
                    val sekarang = System.currentTimeMillis()
                    (sekarang - t.terakhirKabar > 250).also { if (it) t.terakhirKabar = sekarang }
                }
                Jenis.BAGIAN -> {
                    // Each new part resets the counters so that persen is per part.
                    t.bagian++
                    // tiap bagian mulai dari nol
                    t.persen = 0.0; t.unduh = 0; t.baytTerakhir = 0
                    t.terakhirMaju = System.currentTimeMillis()
                    true
                }
                Jenis.GABUNG -> {
                    // A cancelled task keeps its status while merging.
                    t.kecepatan = 0.0; if (!t.dibatalkan) t.status = "gabung"
                    t.terakhirMaju = System.currentTimeMillis()   // lagi menggabung, bukan macet
                    true
                }
                // The path is stored without a broadcast.
                Jenis.BERKAS -> { t.berkas = k.teks; false }
                Jenis.GALAT -> false
            }
        }
        if (kabar) kabarkan(t)
    }

    private fun selesai(t: Tugas, kode: Int, galat: String, aria2: Boolean, dir: File, jadi: File) {
        var simpanFolder = false
        synchronized(kunci) {
            // The slot is freed first, so the giliran at the end can fill it.
            jalan -= t.id
            // A task removed by hapus only gets its folder deleted; the check after the lock then
            // calls giliran and returns.
            if (daftar.none { it.id == t.id }) { dir.deleteRecursively(); return@synchronized }
            val berkas = t.berkas?.let { File(it) }
            when {
                // A task that awasi switched goes back to the queue, now with pakaiCadangan set.
                t.status == "ulang" -> t.status = "antre"
                // dihentikan oleh berhenti(): tetap antre, folder sementara disimpan
                t.dibatalkan && t.status == "antre" -> { simpanFolder = true }
                t.dibatalkan || t.status == "batal" -> t.status = "batal"
                // Success needs exit code 0 and an output file that exists; gabung marks it for
                // the copy below.
                kode == 0 && berkas != null && berkas.exists() -> {
                    t.status = "gabung"
                }
                // An aria2c failure switches to the fallback arguments once, before the
                // transient-error retry is considered.
                aria2 && !t.pakaiCadangan && t.cadangan != null -> {
                    t.pakaiCadangan = true; t.status = "antre"
                    Log.w(TAG, "aria2c gagal ${t.id} → cadangan: $galat")
                }
                // galat sesaat: coba ulang sekali dari awal
                !t.dicobaUlang && Progres.gagalSesaat(galat) -> {
                    t.dicobaUlang = true; t.status = "antre"
                    t.persen = 0.0; t.unduh = 0; t.bagian = 0; t.kecepatan = 0.0
                    Log.w(TAG, "galat sesaat ${t.id} → coba ulang sekali: $galat")
                }
                else -> {
                    t.status = "gagal"; t.kecepatan = 0.0
                    // A blank message means yt-dlp exited without error but no output file was
                    // found.
                    t.galat = galat.ifBlank { "ERROR: berkas hasil tidak ditemukan" }
                }
            }
            kotor = true
        }
        if (ambil(t.id) == null) { giliran(); return }     // sudah dihapus dari daftar
        // The copy happens outside the lock because it may take long for large files.
        if (t.status == "gabung") {
            try {
                val berkas = File(t.berkas!!)
                val (uri, nama, ukuran) = keGaleri(berkas, t.audio)
                synchronized(kunci) {
                    // berkas now holds the display name in Downloads, not a path.
                    t.uri = uri.toString(); t.berkas = nama; t.ukuranAkhir = ukuran
                    t.status = "selesai"; t.persen = 100.0; t.kecepatan = 0.0; t.eta = 0.0; t.galat = null
                }
            } catch (e: Exception) {
                Log.e(TAG, "simpan ke galeri", e)
                synchronized(kunci) {
                    t.status = "gagal"; t.galat = "ERROR: gagal menyimpan ke folder Download: ${e.message}"
                }
            }
        }
        // The temp folder is kept only for a task stopped by berhenti.
        if (!simpanFolder) dir.deleteRecursively()
        Log.i(TAG, "akhir ${t.id} kode $kode → ${t.status}")
        kabarkan(t)
        simpan()
        giliran()
        // The service is stopped once no task is alive.
        if (!adaYangHidup()) LayananUnduh.padamkan(app)
    }

    /** salin berkas jadi ke Download/Sedot supaya muncul di folder unduhan */
    private fun keGaleri(f: File, audio: Boolean): Triple<Uri, String, Long> {
        // The extension picks the MIME type; unknown extensions fall back to audio/mpeg or
        // video/mp4.
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase())
            ?: if (audio) "audio/mpeg" else "video/mp4"
        // The size is read from the source file before copying.
        val ukuran = f.length()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, f.name)
                put(MediaStore.Downloads.MIME_TYPE, mime)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Sedot")
                // IS_PENDING 1 hides the entry while it is being written; it is set to 0 once the
                // copy is done.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val r = app.contentResolver
            val uri = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                ?: throw IllegalStateException("MediaStore menolak")
            try {
                // Copies with a buffer of 1 shl 20 = 1,048,576 bytes.
                r.openOutputStream(uri)!!.use { out -> f.inputStream().use { it.copyTo(out, 1 shl 20) } }
                r.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
            } catch (e: Exception) { r.delete(uri, null, null); throw e }
            // The stored name is read back because MediaStore may change it on a name clash; if
            // the read fails, the source name is used.
            val nama = r.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME),
                               null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: f.name
            return Triple(uri, nama, ukuran)
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "Sedot").apply { mkdirs() }
            var tujuan = File(dir, f.name)
            var n = 1
            // Name clashes get a counter: if video.mp4 exists, the copy is tried as "video
            // (1).mp4", then "video (2).mp4".
            while (tujuan.exists()) { tujuan = File(dir, "${f.nameWithoutExtension} ($n).${f.extension}"); n++ }
            f.copyTo(tujuan)
            // The media scan lets the copied file show up for other apps.
            MediaScannerConnection.scanFile(
                app, arrayOf(tujuan.absolutePath), arrayOf(mime), null)
            return Triple(Uri.fromFile(tujuan), tujuan.name, ukuran)
        }
    }

    // ── penghentian proses ───────────────────────────────────────────

    /** hentikan proses tugas lewat youtubedl-android, lalu bunuh sisa prosesnya */
    private fun hentikan(t: Tugas) {
        // Stops the yt-dlp process registered under the id, then kills any helpers still using the
        // task's folder.
        YoutubeDL.destroyProcessById(t.id)
        bunuhSisa(File(folderSementara, t.id))
    }

    /** bunuh proses yang argumennya menunjuk folder sementara sasaran */
    private fun bunuhSisa(dir: File) {
        val path = dir.absolutePath
        // Reads each numeric /proc entry's cmdline and kills any process whose command line
        // contains the folder path; entries that cannot be read are skipped.
        File("/proc").listFiles { f -> f.name.all { it.isDigit() } }?.forEach { p ->
            val pid = p.name.toInt()
            if (pid == android.os.Process.myPid()) return@forEach   // jangan bunuh proses sendiri
            val ld = runCatching { File(p, "cmdline").readText() }.getOrNull() ?: return@forEach
            if (path in ld) runCatching { android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL) }
        }
    }

    /** Unduhan aria2c tanpa perkembangan melebihi batas → pindah ke downloader bawaan */
    private fun awasi() {
        // Example: a task whose byte count last changed 40,000 ms ago is past BATAS_MACET_MS of
        // 30,000 and gets switched.
        val macet = synchronized(kunci) {
            // cuma setelah bagian pertama, dan cuma kalau ada argumen cadangan
            daftar.filter { t -> t.id in jalan && t.status == "jalan" && t.bagian > 0 &&
                !t.pakaiCadangan && t.cadangan != null && Argumen.pakaiAria2(t.args) &&
                System.currentTimeMillis() - t.terakhirMaju > BATAS_MACET_MS }
                .onEach { t -> t.status = "ulang"; t.pakaiCadangan = true; t.kecepatan = 0.0; t.dibatalkan = true }
        }
        macet.forEach { t ->
            Log.w(TAG, "aria2c macet ${t.id} → downloader bawaan")
            // Listeners are told first; the process is then killed outside the lock.
            kabarkan(t); hentikan(t)
        }
        // Saves any unsaved changes marked by kotor.
        if (kotor) simpan()
    }

    // ── siklus hidup ─────────────────────────────────────────────────

    /**
     * Hentikan semua unduhan yang jalan, kembalikan ke antre, tahan antrean,
     * lalu simpan keadaannya.
     */
    fun berhenti() {
        // Set first, so giliran calls from workers that finish meanwhile start nothing.
        ditahan = true
        val dihentikan = synchronized(kunci) {
            // antre combined with dibatalkan makes selesai keep the temp folder and leave the task
            // queued.
            daftar.filter { it.id in jalan }.onEach { t -> t.dibatalkan = true; t.status = "antre"; t.kecepatan = 0.0 }
        }
        dihentikan.forEach { hentikan(it) }
        simpan()
    }

    /**
     * The list is copied under its lock so listeners can add or remove themselves during a
     * callback; each listener's exception is swallowed so the rest are still called.
     */
    private fun kabarkan(t: Tugas) = synchronized(pendengar) { pendengar.toList() }
        .forEach { runCatching { it(t) } }

    // ── penyimpanan ──────────────────────────────────────────────────

    @Synchronized
    private fun simpan() {
        // The snapshot is taken and kotor cleared under kunci; @Synchronized keeps two writers
        // from overlapping.
        val json = synchronized(kunci) { kotor = false; JSONArray(daftar.map { it.json(true) }).toString() }
        runCatching {
            // The data is written to a .baru file and then renamed over tugas.json, so a
            // half-written list never takes its place.
            val tmp = File("${berkasDaftar.path}.baru"); tmp.writeText(json)
            tmp.renameTo(berkasDaftar)
        }.onFailure { Log.e(TAG, "simpan", it) }
    }

    private fun muat() {
        runCatching {
            // The return inside runCatching leaves muat when no saved file exists.
            if (!berkasDaftar.exists()) return
            val arr = JSONArray(berkasDaftar.readText())
            for (i in 0 until arr.length()) {
                // If an entry fails to parse, the error is logged and only the tasks before it are
                // loaded.
                val t = Tugas.dari(arr.getJSONObject(i))
                // yang masih hidup dari sesi sebelumnya kembali antre
                if (t.hidup) { t.status = "antre"; t.kecepatan = 0.0 }
                daftar += t
            }
        }.onFailure { Log.e(TAG, "muat", it) }
    }

    private val berkasDaftar get() = File(app.filesDir, "tugas.json")
    private val folderSementara get() = File(app.filesDir, "sementara")
}
