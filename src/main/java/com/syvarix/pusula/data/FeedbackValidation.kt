/*
 * Checks a feedback draft and turns it into a wire request. request always runs validate first, so
 * an invalid draft throws IllegalArgumentException, carrying a user-facing message, before
 * anything is built. contentType supplies the sniffed image type that validate compares against
 * the attachment.
 */
package com.syvarix.pusula.data

import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets

internal object FeedbackValidation {
    fun validate(draft: FeedbackDraft) {
        // Round-tripping through UUID rejects any id not already in lowercase canonical form, and
        // a parse failure counts as false instead of throwing.
        require(runCatching { UUID.fromString(draft.id).toString() == draft.id.lowercase(Locale.ROOT) }.getOrDefault(false)) {
            "Bildirim kimliği geçersiz."
        }
        require(draft.kind == "bug" || draft.kind == "suggestion") {
            "Hata veya öneri türünü seç."
        }
        // Length is counted in UTF-16 chars, not code points.
        require(draft.text.isNotBlank() && draft.text.length <= 20_000) {
            "Bildirim metni 1–20.000 karakter olmalı."
        }
        require(draft.createdAt > 0L) { "Bildirim zamanı geçersiz." }
        draft.attachment?.let {
            // The limit is 5,242,880 bytes, and the declared content type must equal the one
            // sniffed from the bytes.
            require(
                it.bytes.size <= 5 * 1024 * 1024 &&
                    contentType(it.bytes) == it.contentType,
            ) { "Görsel en fazla 5 MiB, PNG, JPEG veya WebP olmalı." }
        }
    }

    // Detects the image type from the file's leading signature bytes.
    fun contentType(bytes: ByteArray): String? = when {
        bytes.size >= 8 && bytes.take(8)
            .map { it.toInt() and 0xff } ==
            listOf(137, 80, 78, 71, 13, 10, 26, 10) -> "image/png"
        bytes.size >= 3 && (bytes[0].toInt() and 0xff) == 0xff &&
            (bytes[1].toInt() and 0xff) == 0xd8 &&
            (bytes[2].toInt() and 0xff) == 0xff -> "image/jpeg"
        // Bytes 4–7 sit between the two tags and are not checked.
        bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
            String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
        else -> null
    }

    fun request(draft: FeedbackDraft): FeedbackRequest {
        validate(draft)
        return FeedbackRequest(
            id = draft.id,
            kind = draft.kind,
            text = draft.text,
            createdAt = draft.createdAt,
            screenshot = draft.attachment?.let {
                // Base64 grows data by a third, so a maximal 5,242,880-byte image becomes
                // 6,990,508 characters.
                FeedbackScreenshot(
                    contentType = it.contentType,
                    base64 = Base64.getEncoder().encodeToString(it.bytes),
                )
            },
        )
    }
}
