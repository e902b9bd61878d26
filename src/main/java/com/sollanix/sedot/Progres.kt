/*
 * Turns single lines of yt-dlp and aria2c console output into Kabar events. Lines starting with @@
 * come from the TEMPLAT progress format and are split on '|'. Lines starting with ## carry a file
 * name. aria2c status brackets are matched by regex, with sizes converted to bytes. A few yt-dlp
 * prefixes mark a new part, a merge step or an error, and any other line gives null.
 */
package com.sollanix.sedot

/**
 * Ubah keluaran yt-dlp dan aria2c menjadi Kabar ke pengguna.
 */
object Progres {
    const val AWALAN_BERKAS = "##"
    /**
     * Fields after @@, in order: status, downloaded, total, estimated total, speed, eta, fragment
     * index, fragment count. uraiTemplat reads only indexes 1 to 5.
     */
    const val TEMPLAT =
        "download:@@%(progress.status)s|%(progress.downloaded_bytes)s|" +
        "%(progress.total_bytes)s|%(progress.total_bytes_estimate)s|" +
        "%(progress.speed)s|%(progress.eta)s|" +
        "%(progress.fragment_index)s|%(progress.fragment_count)s"

    // [#a0c342 7.5MiB/19MiB(39%) CN:6 DL:2.3MiB ETA:5s]
    private val aria2 = Regex(
        "\\[#\\w+\\s+(?<uu>[\\d.]+)(?<us>[KMGT]?i?B)/(?<tt>[\\d.]+)(?<ts>[KMGT]?i?B)(?:\\(\\d+%\\))?" +
        "(?:\\s+CN:\\d+)?(?:\\s+DL:(?<kk>[\\d.]+)(?<ss>[KMGT]?i?B))?(?:\\s+ETA:(?<ee>[\\dhms]+))?]"
    )

    /**
     * Every part is optional, so "1h2m3s" gives 3723 seconds and "45s" gives 45.
     */
    private val durasi = Regex("(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?")

    /** Teks mentah menjadi Kabar, atau null bila baris ini tak bermakna. */
    fun urai(mentah: String?): Kabar? {
        if (mentah.isNullOrBlank()) return null
        val s = mentah.trimEnd('\r', '\n')
        return when {
            // The @@ and ## checks run before the leading whitespace is trimmed, so these lines
            // must start at the very first character.
            s.startsWith("@@") -> uraiTemplat(s.substring(2))
            s.startsWith(AWALAN_BERKAS) -> Kabar(Jenis.BERKAS, teks = s.substring(2))
            else -> {
                val bersih = s.trimStart()
                when {
                    bersih.startsWith("[#") -> uraiAria2(bersih)
                    bersih.startsWith("[download] Destination:") -> Kabar(Jenis.BAGIAN)
                    bersih.startsWith("[Merger]")
                        || bersih.startsWith("[ExtractAudio]")
                        || bersih.startsWith("[VideoConvertor]")
                        || bersih.startsWith("[FixupM3u8]") -> Kabar(Jenis.GABUNG)
                    bersih.startsWith("ERROR:") -> Kabar(Jenis.GALAT, teks = bersih)
                    else -> null   // baris biasa: ABAIKAN (jangan telan [Metadata] dst)
                }
            }
        }
    }

    /** Galat yang sering pulih sendiri: cobai ulang tanpa menyerah dulu. */
    fun gagalSesaat(galat: String) = "HTTP Error 403" in galat

    private fun uraiTemplat(isi: String): Kabar? {
        val k = isi.split('|')
        // Needs the six fields up to eta. Fields that are not numbers become null through bil.
        if (k.size < 6) return null
        val unduh = bil(k[1])
        // Uses the estimated total when the exact total is missing.
        val total = bil(k[2]) ?: bil(k[3])
        return Kabar(
            Jenis.PROGRES,
            unduh = unduh?.toLong(),
            total = total?.toLong(),
            kecepatan = bil(k[4]),
            eta = bil(k[5]),
        )
    }

    private fun uraiAria2(baris: String): Kabar? {
        val m = aria2.find(baris) ?: return null
        val g = m.groups
        // For example, 7.5MiB becomes 7.5 × 1048576 = 7864320 bytes.
        val unduh = bayt(g["uu"]!!.value, g["us"]!!.value)
        val total = bayt(g["tt"]!!.value, g["ts"]!!.value)
        // A parsed total of 0 is passed on as null, meaning unknown.
        return Kabar(
            Jenis.PROGRES,
            unduh = unduh.toLong(),
            total = total.takeIf { it > 0 }?.toLong(),
            kecepatan = g["kk"]?.let { bayt(it.value, g["ss"]!!.value) },
            eta = g["ee"]?.let { detik(it.value) },
        )
    }

    private fun bil(s: String): Double? =
        s.toDoubleOrNull()?.takeUnless(Double::isNaN)

    /**
     * KB-style units are scaled by 1024, the same as KiB. Plain B or any other unit leaves the
     * number unchanged.
     */
    private fun bayt(angka: String, satuan: String): Double {
        val n = angka.toDouble()
        return when (satuan) {
            "KiB" -> n * 1024
            "MiB" -> n * 1024 * 1024
            "GiB" -> n * 1024 * 1024 * 1024
            "TiB" -> n * 1024 * 1024 * 1024 * 1024
            "KB" -> n * 1024
            "MB" -> n * 1024 * 1024
            "GB" -> n * 1024 * 1024 * 1024
            "TB" -> n * 1024 * 1024 * 1024 * 1024
            else -> n
        }
    }

    private fun detik(s: String): Double {
        val m = durasi.find(s) ?: return 0.0
        // A group that did not match gives an empty string, which counts as 0.
        fun angka(i: Int) = m.groupValues[i].toDoubleOrNull() ?: 0.0
        return angka(1) * 3600 + angka(2) * 60 + angka(3)
    }
}
