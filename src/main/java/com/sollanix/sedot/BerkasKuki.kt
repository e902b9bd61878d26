package com.sollanix.sedot

import java.net.URI

/** Berkas kuki (yt-dlp --cookies) per situs, disalin dari kuki jendela login
 *  WebView. Situs ditentukan dari host tautan; masuk dianggap sah bila kuki
 *  utamanya sudah ada. */
object BerkasKuki {

    val SITUS = listOf("instagram", "facebook", "youtube")

    fun situsUntuk(url: String?): String? {
        val h = runCatching { URI(url).host?.lowercase() }.getOrNull() ?: return null
        fun cocok(d: String) = h == d || h.endsWith(".$d")
        return when {
            cocok("instagram.com") || cocok("instagr.am") -> "instagram"
            cocok("facebook.com") || cocok("fb.watch") || cocok("fb.com") -> "facebook"
            cocok("youtube.com") || cocok("youtu.be") -> "youtube"
            else -> null
        }
    }

    fun urlMasuk(situs: String) = when (situs) {
        "instagram" -> "https://www.instagram.com/accounts/login/"
        // YouTube login lewat Google; `continue` membawa selesai ke versi mobile.
        "youtube" -> "https://accounts.google.com/ServiceLogin?service=youtube&continue=https%3A%2F%2Fm.youtube.com%2F"
        else -> "https://m.facebook.com/login/"
    }

    /** URL tempat kuki situs berada (kadang di lebih dari satu host). */
    fun urlKuki(situs: String) = when (situs) {
        "instagram" -> listOf("https://www.instagram.com/")
        "youtube" -> listOf("https://www.youtube.com/", "https://m.youtube.com/")
        else -> listOf("https://www.facebook.com/", "https://m.facebook.com/")
    }

    fun domain(situs: String) = when (situs) {
        "instagram" -> ".instagram.com"
        "youtube" -> ".youtube.com"
        else -> ".facebook.com"
    }

    fun nama(situs: String) = when (situs) {
        "instagram" -> "Instagram"
        "youtube" -> "YouTube"
        else -> "Facebook"
    }

    /** Sudah masuk bila kuki sesi utama situs ada dan bernilai. */
    fun sudahMasuk(situs: String, daftar: List<Kuki>): Boolean {
        val ada = daftar.filter { it.nilai.isNotEmpty() }.map { it.nama }.toSet()
        return when (situs) {
            "instagram" -> "sessionid" in ada
            "youtube" -> "SAPISID" in ada || "__Secure-3PSID" in ada
            else -> "c_user" in ada && "xs" in ada
        }
    }

    /** Urai kuki dari getCookie WebView ("a=1; b=2") menjadi daftar. */
    fun urai(teks: String?, domain: String): List<Kuki> {
        return (teks ?: "").split(';').mapNotNull { pasang ->
            val i = pasang.indexOf('=')
            if (i <= 0) null
            else Kuki(pasang.substring(0, i).trim(), pasang.substring(i + 1).trim(), domain)
        }.filter { it.nama.isNotEmpty() }
    }

    /** Netscape cookies.txt yang dibaca yt-dlp lewat --cookies. Kuki yang
     *  memuat tab/baris baru di nama/nilai dibuang alih-alih merusak kolom;
     *  kedaluwarsa sesi diberi 30 hari dari kini. */
    fun netscape(daftar: List<Kuki>, kini: Long): String = buildString {
        appendLine("# Netscape HTTP Cookie File")
        appendLine("# Dibuat Sedot dari login di dalam app. Jangan dibagikan: isinya sesi akunmu.")
        for (k in daftar) {
            if (k.nama.isEmpty() || k.nama.any { it == '\t' || it == '\n' } ||
                k.nilai.any { it == '\t' || it == '\n' }) continue
            val dom = if (k.domain.startsWith('.')) k.domain else ".${k.domain.trimStart('.')}"
            val exp = if (k.kedaluwarsa > 0) k.kedaluwarsa else kini + 30 * 24 * 3600
            appendLine("$dom\tTRUE\t${k.jalur.ifEmpty { "/" }}\t${if (k.aman) "TRUE" else "FALSE"}\t" +
                "$exp\t${k.nama}\t${k.nilai}")
        }
    }
}
