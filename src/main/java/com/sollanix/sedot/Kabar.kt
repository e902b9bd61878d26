package com.sollanix.sedot

/** Satu kabar tentang jalannya unduhan. */
data class Kabar(
    val jenis: Jenis,
    val unduh: Long? = null,
    val total: Long? = null,
    val kecepatan: Double? = null,
    val eta: Double? = null,
    val teks: String? = null,  // jenis GABUNG : label langkah
                               // jenis GALAT  : pesan galat
)
