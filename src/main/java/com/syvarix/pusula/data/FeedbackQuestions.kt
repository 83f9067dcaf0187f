/*
 * Holds a fixed questionnaire and helpers that turn a structured JSON reply into display text and
 * add the user's chosen answers to an outgoing message. reply() decodes and validates a reply, and
 * responseText() renders it or falls back to the raw string. The two message overloads pair
 * answers by index, one with reply prompts and one with the fixed questions.
 */
package com.syvarix.pusula.data

import kotlinx.serialization.json.Json

object FeedbackQuestions {
    /**
     * The order is significant: the two-argument message() pairs answers[i] with questions[i].
     */
    val questions: List<Pair<String, List<String>>> = listOf(
        "Hangi ekran?" to listOf(
            "Bugün", "Tarihçe", "Kararlar", "Rotalar", "Hayat", "Ayarlar",
            "İlk kurulum", "Diğer / bilmiyorum"
        ),
        "Ne yapıyordun?" to listOf(
            "Kayıt ekleme", "Kayıt iptal etme", "Düzenleme", "Senkronizasyon",
            "Güncelleme", "Sohbet", "Diğer / bilmiyorum"
        ),
        "Düğmeden sonra ne oldu?" to listOf(
            "Metin silindi", "Formun başına döndü", "Bugün ekranı açıldı",
            "İlk kurulum açıldı", "Hata gösterildi", "Uygulama kapandı",
            "Bir şey olmadı", "Diğer / bilmiyorum"
        ),
        "Kayıt listede görünüyor mu?" to listOf(
            "Evet", "Hayır", "Kontrol etmedim", "Kayıtla ilgili değil"
        ),
        "Hangi gün için?" to listOf(
            "Bugün", "Dün", "Daha eski", "Tarihle ilgili değil", "Bilmiyorum"
        ),
        "Tekrar oluyor mu?" to listOf(
            "Her denemede", "Bazen", "Bir kez oldu", "Tekrar denemedim"
        )
    )

    /**
     * With ignoreUnknownKeys, extra fields in a reply do not cause decoding to fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Parses a structured reply and returns null if it is missing, malformed or out of bounds.
    fun reply(response: String?): FeedbackReply? = response?.let {
        // runCatching turns both decoding exceptions and failed require checks into null.
        runCatching {
            json.decodeFromString<FeedbackReply>(it).also { reply ->
                require(reply.message.isNotBlank() && reply.questions.size in 1..6)
                // A single bad prompt rejects the whole reply, for example one with only one
                // choice or with a repeated choice.
                require(reply.questions.all { q ->
                    q.topic.isNotBlank() && q.topic.length <= 100 &&
                        q.question.isNotBlank() && q.question.length <= 500 &&
                        q.choices.size in 2..8 &&
                        q.choices.distinct().size == q.choices.size &&
                        q.choices.all { c -> c.isNotBlank() && c.length <= 300 }
                })
            }
        }.getOrNull()
    }

    /**
     * An invalid reply returns the raw response unchanged, and a null response returns an empty
     * string.
     */
    fun responseText(response: String?): String = reply(response)?.let { reply ->
        buildString {
            append(reply.message)
            append("\n\n")
            append(reply.questions.joinToString("\n\n") { q ->
                "${q.topic} · ${q.question}\n${q.choices.joinToString("\n") { "• $it" }}"
            })
        }
    } ?: response.orEmpty()

    fun message(text: String, answers: List<String>, prompts: List<FeedbackPrompt>): String {
        // An answer counts only if one exists at the prompt's index and it exactly matches one of
        // that prompt's choices; other answers are skipped.
        val selected = prompts.mapIndexedNotNull { index, prompt ->
            answers.getOrNull(index)
                ?.takeIf { it in prompt.choices }
                ?.let { "${prompt.topic} · ${prompt.question} $it" }
        }
        return if (selected.isEmpty()) text
        else "$text\n\nSeçtiğim yanıtlar:\n${selected.joinToString("\n")}"
    }

    fun message(text: String, answers: List<String>): String {
        // Answers beyond the six fixed questions are ignored.
        val selected = questions.mapIndexedNotNull { index, (question, choices) ->
            answers.getOrNull(index)
                ?.takeIf { it in choices }
                ?.let { "$question $it" }
        }
        return if (selected.isEmpty()) text
        else "$text\n\nSeçtiğim ek bilgiler:\n${selected.joinToString("\n")}"
    }
}
