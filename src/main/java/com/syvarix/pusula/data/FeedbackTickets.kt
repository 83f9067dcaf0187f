/*
 * Serializable page of feedback tickets; omitted paging fields decode as a final page without a
 * cursor.
 */
package com.syvarix.pusula.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackTickets(
    val tickets: List<FeedbackTicket>,
    val hasMore: Boolean = false,
    val nextCursor: String? = null,
)
