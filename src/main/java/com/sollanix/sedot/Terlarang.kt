package com.sollanix.sedot

import java.net.URI

/**
 * Daftar larangan Layar Rumah: tautan ke host ini tidak boleh diunduh.
 */
object Terlarang {
    private const val DOMAIN_UTAMA = "contoh-siaran.example"
    private const val DOMAIN_TAILSCALE = "minipc"

    /** Pesan yang ditampilkan saat tautan dilarang. */
    const val PESAN = "Tautan Layar Rumah tidak bisa diunduh dengan Sedot."

    /** Benar bila host tautan termasuk daftar larangan. */
    fun cocok(url: String?): Boolean {
        val teks = url?.trim().orEmpty()
        if (teks.isEmpty()) return false
        val host = hostDari(teks) ?: hostDari("http://$teks") ?: return false
        val h = host.lowercase().trimEnd('.')
        return h == DOMAIN_UTAMA ||
            h.endsWith(".$DOMAIN_UTAMA") ||
            h == "" ||
            h == DOMAIN_TAILSCALE ||
            h.startsWith("$DOMAIN_TAILSCALE.") &&
            h.endsWith(".ts.net")
    }

    private fun hostDari(url: String): String? =
        runCatching { URI(url).host }.getOrNull()

    /** Lempar bila tautan ini dilarang. */
    fun periksa(url: String?) {
        require(!cocok(url)) { PESAN }
    }
}
