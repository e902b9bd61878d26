/*
 * Runs as a periodic JobScheduler job that fetches a JSON version record on a background thread
 * and passes its terbaru.versi to Pembaru.kabarkan when that is newer than the app's version name.
 * jadwalkan registers the job once, and lebihBaru does the comparison.
 */
package com.sollanix.sedot

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Cek versi terbaru berkala lewat JobScheduler. Bila ada versi lebih baru,
 *  kabarkan lewat Pembaru. */
class CekVersi : JobService() {

    override fun onStartJob(p: JobParameters): Boolean {
        Thread {
            try {
                val con = URL("https://pembaruan.example/api/sedot/versi?p=android")
                    .openConnection() as HttpURLConnection
                con.connectTimeout = 15_000; con.readTimeout = 15_000
                val json = con.inputStream.bufferedReader().use { it.readText() }
                val terbaru = JSONObject(json).getJSONObject("terbaru")
                if (lebihBaru(terbaru.getString("versi"), BuildConfig.VERSION_NAME)) {
                    Pembaru.kabarkan(this, terbaru.getString("versi"))
                }
            } catch (_: Throwable) {
                // senyap: cek versi jangan pernah mengganggu pengguna
            }
            // Reached after success and after any caught failure, so the job is finished either
            // way; false asks for no reschedule.
            jobFinished(p, false)
        }.start()
        // True tells the system the work goes on in the thread, which ends it with jobFinished.
        return true
    }

    override fun onStopJob(p: JobParameters) = true

    companion object {
        private const val ID = 7001

        /** Sekali jadwalkan (tiap 12 jam); tak menumpuk bila sudah ada. */
        fun jadwalkan(ctx: Context) {
            val s = ctx.getSystemService(JobScheduler::class.java)
            // A pending job with this ID is already scheduled, so it is not scheduled again.
            if (s.getPendingJob(ID) != null) return
            s.schedule(
                JobInfo.Builder(ID, ComponentName(ctx, CekVersi::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(12 * 60 * 60 * 1000L)
                    .setPersisted(true)
                    .build()
            )
        }

        /** a lebih baru dari b, bandingkan angka semver sederhana (x.y.z). */
        fun lebihBaru(a: String, b: String): Boolean {
            // Parts that are not numbers count as 0, e.g. "1.2.beta" becomes [1, 2, 0].
            fun irisan(v: String, vararg pemisah: Char) = v.split(*pemisah).map { it.toIntOrNull() ?: 0 }
            val x = irisan(a, '.'); val y = irisan(b, '.')
            // Only the first three parts are compared, with missing parts as 0: "1.3" against
            // "1.2.9" gives 3 > 2, so true, while equal versions give false.
            for (i in 0..2) {
                val p = x.getOrElse(i) { 0 }; val q = y.getOrElse(i) { 0 }
                if (p != q) return p > q
            }
            return false
        }
    }
}
