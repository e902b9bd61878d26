package com.sollanix.sedot

import android.app.Activity
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

/** Jendela login situs di dalam app; begitu sudah masuk, kukinya disimpan lewat Akun. */
class MasukActivity : Activity() {

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val situs = intent.getStringExtra("situs").orEmpty()
        title = BerkasKuki.nama(situs)
        // keluar tanpa masuk (tombol kembali) = batal
        setResult(RESULT_CANCELED)

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            fitsSystemWindows = true
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(v: WebView, url: String) {
                if (Akun.simpanKalauMasuk(this@MasukActivity, situs)) {
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
        setContentView(web)
        web.loadUrl(BerkasKuki.urlMasuk(situs))
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }
}
