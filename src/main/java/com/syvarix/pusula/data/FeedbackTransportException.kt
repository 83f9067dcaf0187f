/*
 * IOException for failed feedback transport, with a status code that may be null.
 */
package com.syvarix.pusula.data

import java.io.IOException

class FeedbackTransportException(
    val statusCode: Int?,
    message: String,
) : IOException(message)
