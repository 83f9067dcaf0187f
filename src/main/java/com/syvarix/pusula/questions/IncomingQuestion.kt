/*
 * Holds one question from the inbox, with its expiry time.
 */
package com.syvarix.pusula.questions

data class IncomingQuestion(
    val id: String,
    val question: String,
    val expiresAt: Long,
)
