/*
 * Holds one sent message and the reply to it, if there is one.
 */
package com.syvarix.pusula.questions

data class OfficeMessage(
    val id: String,
    val message: String,
    val createdAt: Long,
    val reply: String?,
    val answeredAt: Long?,
)
