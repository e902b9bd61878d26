/*
 * Keeps the app's license state. init must run first: it builds a device id by hashing ANDROID_ID,
 * or a stored random fallback, with SHA-256. Every later read or write passes the saved token to
 * Lisensi.baca together with that id and the current Unix second. sekarang, simpan and cabut share
 * one lock, so reading the stored token and replacing or removing it happen as one step.
 */
package com.sollanix.sedot

import android.content.Context
import android.provider.Settings
import android.util.Log
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * Status Sedot Pro Android. Token lisensi dibaca dan diperiksa terhadap
 * idPerangkat dan waktu sekarang.
 */
object Pro {
    private lateinit var app: Context

    /** Id perangkat yang dimuat token lisensi. */
    lateinit var idPerangkat: String
        private set

    private val kunci = Any()

    fun init(ctx: Context) {
        // Later calls return at once, so the first context is kept and idPerangkat stays the same
        // for the rest of the process.
        if (::app.isInitialized) return
        app = ctx.applicationContext
        // ANDROID_ID can be null. In that case a random UUID is made once and kept under
        // cadangan-id, so later launches get the same id.
        val aid = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
            ?: prefs().getString("cadangan-id", null)
                ?: UUID.randomUUID().toString().also {
                    prefs().edit().putString("cadangan-id", it).apply()
                }
        val hash = MessageDigest.getInstance("SHA-256").digest("sedot|$aid".toByteArray())
        // The 32-byte digest gives 64 hex characters, and only the first 32 are kept.
        idPerangkat = hash.joinToString("") { "%02x".format(it) }.take(32)
    }

    private fun prefs() = app.getSharedPreferences("sedot-pro", Context.MODE_PRIVATE)

    private fun kini() = System.currentTimeMillis() / 1000

    private fun tersimpan(): String? = prefs().getString("token", null)

    /** Lisensi yang masih berlaku dari token tersimpan. */
    fun sekarang(): StatusLisensi? = synchronized(kunci) {
        Lisensi.baca(tersimpan(), idPerangkat, kini())
    }

    fun aktif(): Boolean = sekarang() != null

    /** Verifikasi token dan simpan bila lebih kuat dari lisensi yang sudah ada. */
    fun simpan(token: String): StatusLisensi? = synchronized(kunci) {
        // A token that Lisensi.baca rejects raises an exception, so it never overwrites the stored
        // one.
        val baru = Lisensi.baca(token, idPerangkat, kini())
            ?: throw IllegalStateException(
                "Lisensi dari server tidak sah untuk perangkat ini."
            )
        val lama = Lisensi.baca(tersimpan(), idPerangkat, kini())
        // If Lisensi.lebihKuat does not prefer the new token, the stored status is returned and
        // the new token is dropped.
        if (Lisensi.lebihKuat(baru, lama)) {
            prefs().edit().putString("token", token).apply()
            Log.i("Sedot", "lisensi ${baru.sumber} sampai ${baru.sampai}")
            baru
        } else lama
    }

    /** Hapus token sementara, atau token tersimpan yang tidak lagi sah. */
    fun cabut(): StatusLisensi? = synchronized(kunci) {
        val sekarang = Lisensi.baca(tersimpan(), idPerangkat, kini())
        // Clears a temporary token, or a stored token that Lisensi.baca no longer accepts. Any
        // other license is kept.
        if (sekarang?.sumber == "sementara" ||
            (sekarang == null && tersimpan() != null)
        ) {
            prefs().edit().remove("token").apply()
            null
        } else sekarang
    }

    /** Status lisensi sebagai JSON. */
    fun json(): JSONObject =
        sekarang().let { lisensi ->
            JSONObject().apply {
                put("aktif", lisensi != null)
                put("sumber", lisensi?.sumber ?: JSONObject.NULL)
                // 0 means no license here, but in StatusLisensi 0 also means no expiry, so readers
                // must check aktif first.
                put("sampai", lisensi?.sampai ?: 0L)
                put("perangkat", idPerangkat)
                put("platform", "android")
            }
        }
}
