/*
 * Checks download arguments against the free-tier limits and throws
 * IllegalStateException("Kualitas ini khusus Sedot Pro.") when they ask for more. With "-x", every
 * audio format must be mp3 and every audio quality 128K. Otherwise each "-f" value is split into
 * '/' alternatives. Each alternative must be a worst selector, or be capped at 548 or below, and
 * may carry at most one "+bestaudio…" or "+ba…" part.
 */
package com.sollanix.sedot

object Gerbang {
    const val MP3_GRATIS = "mp3"
    const val BATAS_GRATIS = 548

    private val terkecil = setOf("worst", "worstvideo", "worstaudio")
    private val batas = Regex("\\[(?:height|width)<=(\\d+)]")

    /**
     * Collects the value after every occurrence of flag s. For example, ["-f","a","-f","b"] gives
     * ["a","b"], and a flag at the end with no value is dropped.
     */
    private fun periksaNilai(list: List<String>, s: String): List<String> = list.mapIndexedNotNull {
        i, k -> if (k == s && i + 1 < list.size) list[i + 1] else null
    }

    fun periksa(args: List<String>?, pro: Boolean) {
        // Pro users and a null argument list skip every check.
        if (pro || args == null)
            return

        if ("-x" in args) {
            val format = periksaNilai(args, "--audio-format")
            val kualitas = periksaNilai(args, "--audio-quality")
            if (format.isEmpty() || kualitas.isEmpty()) throw khusus()
            if (format.any { it != MP3_GRATIS }) throw khusus()
            if (kualitas.any { it != "128K" }) throw khusus()
            return
        }

        val tinggi = periksaNilai(args, "-f")
        if (tinggi.isEmpty()) throw khusus()
        tinggi.flatMap { it.split('/') }.forEach { filter ->
            val modul = filter.split('+')
            // "bv[height<=480]+bestaudio" passes this test, while "a+b+c" and "bv+bv" throw.
            if (modul.size > 2 || (modul.size == 2 && !modul[1].startsWith("bestaudio") && !modul[1].startsWith("ba")))
                throw khusus()
            if (modul[0] !in terkecil) {
                // batas tinggi/lebar terkecil di filter; tanpa batas berarti tak terbatas
                val tertinggi = batas.findAll(modul[0]).map { it.groupValues[1].toInt() }.minOrNull()
                // "bv[height<=720][width<=480]" gives min 480 and passes. "best" has no bound, so
                // it becomes Int.MAX_VALUE and throws.
                if ((tertinggi ?: Int.MAX_VALUE) > BATAS_GRATIS) throw khusus()
            }
        }
    }

    private fun khusus() = IllegalStateException("Kualitas ini khusus Sedot Pro.")
}
