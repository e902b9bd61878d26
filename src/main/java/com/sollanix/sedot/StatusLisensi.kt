package com.sollanix.sedot

data class StatusLisensi(
    /** Sumber token, mis. "sementara". */
    val sumber: String,
    /** Waktu Unix dalam detik; 0 berarti selamanya. */
    val sampai: Long,
) {
    val selamanya: Boolean get() = sampai == 0L
}
