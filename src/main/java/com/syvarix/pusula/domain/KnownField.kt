package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

/** Bir alanın değeri + o değerin henüz çıkarsama durumu. */
@Serializable
data class KnownField(
    val value: String = "",
    val knowledge: Knowledge = Knowledge.UNKNOWN,
)
