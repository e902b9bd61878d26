// Stand-in for youtubedl-android's YoutubeDLRequest (stubs/): only the members that Mesin calls.
// It collects yt-dlp's arguments in order; the URL comes last.
package com.yausername.youtubedl_android

class YoutubeDLRequest(private val url: String) {
    private val opsi = ArrayList<String>()

    fun addOption(name: String) { opsi += name }

    fun addOption(name: String, value: String) { opsi += name; opsi += value }

    fun addCommands(commands: List<String>) { opsi += commands }

    fun buildCommand(): List<String> = opsi + url
}
