/*
 * Holds one cookie, with defaults "/" for jalur, true for aman and 0 for kedaluwarsa.
 */
package com.sollanix.sedot

data class Kuki(val nama: String,
                val nilai: String,
                val domain: String,
                val jalur: String = "/",
                val aman: Boolean = true,
                val kedaluwarsa: Long = 0L)
