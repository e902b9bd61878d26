package com.sollanix.sedot

/** Jenis kabar dari unduhan yang jalan. */
enum class Jenis {
    PROGRES,  // angka unduhan (unduh, total, kecepatan, eta)
    BAGIAN,
    GABUNG,   // label langkah di teks
    BERKAS,
    GALAT,    // pesan galat di teks
}
