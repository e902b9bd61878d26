// Stand-in for youtubedl-android's aria2c module (stubs/): links this machine's aria2c as
// libaria2c.so, the name that Mesin hands to yt-dlp, in the folder that YoutubeDL puts on PATH.
package com.yausername.aria2c

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import java.nio.file.Files

class Aria2c private constructor() {
    fun init(appContext: Context) {
        val asli = System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .map { File(it, "aria2c") }.firstOrNull { it.canExecute() }
            ?: throw IllegalStateException("aria2c tidak ada")
        val tautan = File(YoutubeDL.folderBin(appContext).apply { mkdirs() }, "libaria2c.so")
        tautan.delete()
        Files.createSymbolicLink(tautan.toPath(), asli.toPath())
    }

    companion object {
        private val instance = Aria2c()
        @JvmStatic fun getInstance() = instance
    }
}
