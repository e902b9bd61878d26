// Stand-in for youtubedl-android's YoutubeDL (stubs/): only the members that Mesin calls. The real
// library runs Android builds of Python; this one runs the same yt-dlp zipapp (res/raw/ytdlp of
// the library's AAR, copied onto the class path by the build) with this machine's python3.
package com.yausername.youtubedl_android

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

object YoutubeDL {
    enum class UpdateChannel(val nama: String) { STABLE("stable") }
    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    class CanceledException : Exception("dibatalkan")
    class YoutubeDLException(pesan: String) : Exception(pesan)
    class YoutubeDLResponse(val out: String)

    private const val PYTHON = "/usr/bin/python3"
    private lateinit var ytdlp: File
    /** Folder yang ditaruh paling depan di PATH (tempat Aria2c memasang libaria2c.so). */
    private lateinit var bin: File
    private val proses = ConcurrentHashMap<String, Process>()
    private val dihentikan = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var versiTerpasang: String? = null

    internal fun folderBin(ctx: Context) = File(ctx.filesDir, "youtubedl-android/bin")

    /** Salin yt-dlp ke filesDir bila belum ada. */
    fun init(appContext: Context) {
        bin = folderBin(appContext).apply { mkdirs() }
        ytdlp = File(bin.parentFile, "yt-dlp")
        if (!ytdlp.exists()) {
            val zip = YoutubeDL::class.java.getResourceAsStream("/ytdlp") ?: throw YoutubeDLException("yt-dlp tidak ada")
            zip.use { i -> ytdlp.outputStream().use { i.copyTo(it) } }
        }
    }

    /** Versi yt-dlp terpasang (keluaran --version), null bila tak bisa dijalankan. */
    fun version(appContext: Context): String? =
        versiTerpasang ?: runCatching { jalankan(listOf("--version"), null, null).out.trim() }
            .getOrNull()?.ifEmpty { null }.also { versiTerpasang = it }

    fun execute(
        request: YoutubeDLRequest,
        processId: String? = null,
        callback: ((Float, Long, String) -> Unit)? = null,
    ): YoutubeDLResponse = jalankan(request.buildCommand(), processId, callback)

    private fun jalankan(args: List<String>, id: String?, callback: ((Float, Long, String) -> Unit)?): YoutubeDLResponse {
        val pb = ProcessBuilder(listOf(PYTHON, ytdlp.absolutePath) + args)
        pb.environment()["PATH"] = bin.absolutePath + File.pathSeparator + System.getenv("PATH")
        val p = pb.start()
        p.outputStream.close()
        id?.let { proses[it] = p }
        val err = StringBuilder()
        val pembacaGalat = thread { p.errorStream.bufferedReader().forEachLine { err.appendLine(it) } }
        val out = StringBuilder()
        p.inputStream.bufferedReader().forEachLine { out.appendLine(it); callback?.invoke(0f, 0L, it) }
        val kode = p.waitFor()
        pembacaGalat.join()
        id?.let { proses.remove(it) }
        if (id != null && dihentikan.remove(id)) throw CanceledException()
        if (kode != 0) throw YoutubeDLException(err.toString().ifBlank { "yt-dlp keluar dengan kode $kode" })
        return YoutubeDLResponse(out.toString())
    }

    /** Hentikan proses yt-dlp dengan id itu beserta anak prosesnya (aria2c, ffmpeg). */
    fun destroyProcessById(id: String): Boolean {
        val p = proses[id] ?: return false
        dihentikan += id
        p.descendants().forEach { it.destroyForcibly() }
        p.destroyForcibly()
        return true
    }

    /** Pembaruan mandiri yt-dlp (--update-to); galatnya dilempar. */
    fun updateYoutubeDL(appContext: Context, updateChannel: UpdateChannel = UpdateChannel.STABLE): UpdateStatus {
        val out = jalankan(listOf("--update-to", updateChannel.nama), null, null).out
        versiTerpasang = null
        return if ("is up to date" in out) UpdateStatus.ALREADY_UP_TO_DATE else UpdateStatus.DONE
    }
}
