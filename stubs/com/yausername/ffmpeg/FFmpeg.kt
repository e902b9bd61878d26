// Stand-in for youtubedl-android's FFmpeg module (stubs/): yt-dlp uses this machine's ffmpeg from
// PATH; init fails when it is not installed.
package com.yausername.ffmpeg

import android.content.Context

class FFmpeg private constructor() {
    fun init(appContext: Context) {
        val p = ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start()
        p.inputStream.readBytes()
        check(p.waitFor() == 0) { "ffmpeg tidak bisa dijalankan" }
    }

    companion object {
        private val instance = FFmpeg()
        @JvmStatic fun getInstance() = instance
    }
}
