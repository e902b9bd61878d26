/*
 * Formats a byte rate as MB/s with one decimal, or as whole KB/s.
 */
package com.sollanix.sedot

import java.util.Locale

object Format {
    fun cepat(b: Double): String {
        return if (b >= 1_000_000) "%.1f MB/s".format(Locale.ROOT, b / 1_000_000)
        else "${(b / 1000).toInt()} KB/s"
    }
}
