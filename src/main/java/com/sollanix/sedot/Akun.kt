package com.sollanix.sedot

import android.content.Context
import android.webkit.CookieManager
import java.io.File
import org.json.JSONObject

/** Berkas kuki akun tiap situs, disimpan di filesDir. */
object Akun {

    private fun berkas(ctx: Context, situs: String) = File(File(ctx.filesDir, "akun"), "$situs.txt")

    /** Jalur berkas kuki situs tautan, null bila belum ada. */
    fun berkasUntuk(ctx: Context, url: String): String? {
        val situs = BerkasKuki.situsUntuk(url) ?: return null
        val f = berkas(ctx, situs)
        return f.takeIf { it.exists() }?.absolutePath
    }

    /** Peta situs ke sudah-masuk. */
    fun status(ctx: Context): JSONObject {
        val o = JSONObject()
        for (s in BerkasKuki.SITUS) o.put(s, berkas(ctx, s).exists())
        return o
    }

    /** Salin kuki dari jendela login ke berkas situsnya bila sudah masuk.
     *  True bila berhasil menyimpan. */
    fun simpanKalauMasuk(ctx: Context, situs: String): Boolean {
        val cm = CookieManager.getInstance()
        val raw = BerkasKuki.urlKuki(situs).flatMap {
            BerkasKuki.urai(cm.getCookie(it), BerkasKuki.domain(situs))
        }
        // Satukan bila ada nama ganda lintas host.
        val seen = HashSet<String>()
        val kuki = raw.filter { seen.add(it.nama) }
        if (!BerkasKuki.sudahMasuk(situs, kuki)) return false
        val f = berkas(ctx, situs)
        f.parentFile?.mkdirs()
        f.writeText(BerkasKuki.netscape(kuki, System.currentTimeMillis() / 1000))
        return true
    }

    /** Hapus sesi situs: berkasnya dan kuki di WebView-nya. */
    fun keluar(ctx: Context, situs: String) {
        berkas(ctx, situs).delete()
        val cm = CookieManager.getInstance()
        for (u in BerkasKuki.urlKuki(situs)) {
            for (k in BerkasKuki.urai(cm.getCookie(u), BerkasKuki.domain(situs))) {
                cm.setCookie(u, "${k.nama}=; Max-Age=0; Domain=${BerkasKuki.domain(situs)}; Path=/")
            }
        }
        cm.flush()
    }
}
