package com.sollanix.sedot

import java.net.URI

/** Bangun + saring argumen yt-dlp secara terkontrol.
 *  Hanya opsi di daftar boleh yang lolos; tiap opsi mengambil nilai sebanyak
 *  jumlah yang tercatat untuknya. */
object Argumen {

    private val BOLEH = mapOf(
        "-f" to 1,
        "-x" to 0,
        "--audio-format" to 1,
        "--audio-quality" to 1,
        "--merge-output-format" to 1,
        "-N" to 1,
        "--downloader" to 1,
        "--downloader-args" to 1,
    )

    /** Saring argumen pilihan; lempar error bila opsi tak dikenal atau
     *  nilainya kurang. */
    fun saring(args: List<String>): List<String> {
        val s = mutableListOf<String>()
        var i = 0
        while (i < args.size) {
            val opt = args[i]
            val sisa = BOLEH[opt]
                ?: throw IllegalArgumentException("opsi tak dikenal: $opt")
            if (i + sisa >= args.size) throw IllegalArgumentException("opsi tanpa nilai: $opt")
            s.add(opt)
            for (k in 0 until sisa) {
                val arg = args[++i]
                if (opt == "--downloader-args" && !arg.startsWith("aria2c:")) {
                    throw IllegalArgumentException("downloader-args hanya untuk aria2c")
                }
                s.add(arg)
            }
            i++
        }
        return s
    }

    fun pakaiAria2(args: List<String>): Boolean = args.contains("aria2c")

    /** Susun argumen yt-dlp lengkap. url wajib http(s). */
    fun susun(pilihan: List<String>, url: String, folderHasil: String,
              folderSementara: String, aria2c: String): List<String> {
        val u = runCatching { URI(url) }.getOrNull()
            ?: throw IllegalArgumentException("tautan harus http(s)")
        if (u.scheme != "http" && u.scheme != "https" || u.host.isNullOrEmpty())
            throw IllegalArgumentException("tautan harus http(s)")
        val dasar = listOf(
            "--no-playlist", "--newline", "--no-warnings",
            "--no-quiet",
            "--no-colors",
            "--encoding", "utf-8",
            "--no-mtime", "--windows-filenames",
            "--continue",
            "--retries", "10", "--fragment-retries", "10",
            // Progres dicetak satu baris, kolomnya dipisah '|'.
            "--progress-template", Progres.TEMPLAT,
            // Jalur berkas hasil dicetak dengan penanda ## di depannya.
            "--print", "after_move:${Progres.AWALAN_BERKAS}%(filepath)s",
            "-P", "home:$folderHasil",
            "-P", "temp:$folderSementara",
            "-o", "%(title).150B.%(ext)s",
        )
        return dasar + saring(pilihan).map { if (it == "aria2c") aria2c else it }
    }
}
