package com.sollanix.sedot

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * Token lisensi Sedot Pro: base64url(JSON {perangkat, sumber, sampai}) + "." +
 * base64url(tanda tangan SHA256withECDSA P-256 atas JSON itu).
 */
object Lisensi {
    /** Kunci publik server lisensi (X.509). Kunci privatnya hanya ada di server. */
    private const val KUNCI_PUBLIK =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEE1yISzh0cQbDwPkHhfvj2cgUFdDP72cBeMhk6lhN0qoFqBXW47IpUXjdsYH10OYfkOq8LkrOF8IZ/XfxHLRipQ=="

    private val kunci by lazy {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(KUNCI_PUBLIK, Base64.DEFAULT)))
    }

    /** Lisensi dari token, atau null bila token rusak, tanda tangannya salah,
     *  untuk perangkat lain, atau sudah kedaluwarsa. */
    fun baca(token: String?, idPerangkat: String, kini: Long): StatusLisensi? = runCatching {
        val bagian = token.orEmpty().split('.')
        if (bagian.size != 2) return null
        val isi = Base64.decode(bagian[0], Base64.URL_SAFE)
        val periksa = Signature.getInstance("SHA256withECDSA").apply { initVerify(kunci); update(isi) }
        if (!periksa.verify(Base64.decode(bagian[1], Base64.URL_SAFE))) return null
        val o = JSONObject(String(isi, Charsets.UTF_8))
        if (o.getString("perangkat") != idPerangkat) return null
        StatusLisensi(o.getString("sumber"), o.getLong("sampai")).takeIf { it.selamanya || it.sampai > kini }
    }.getOrNull()

    /** Lisensi baru menggantikan yang lama? Selamanya mengalahkan yang berbatas waktu;
     *  antara yang berbatas, yang berlaku lebih lama menang. */
    fun lebihKuat(baru: StatusLisensi, lama: StatusLisensi?): Boolean = when {
        lama == null -> true
        lama.selamanya -> false
        baru.selamanya -> true
        else -> baru.sampai > lama.sampai
    }
}
