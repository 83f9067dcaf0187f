/*
 * Picks the guide's next scripted reply by counting the user answers since the last rejected
 * candidate; from the third answer on, it also hands the first answer (up to 200 chars) and the
 * last answer (up to 2000 chars) to the suggestion.
 */
package com.syvarix.pusula.domain

object DecisionGuide {
    const val opening = "Son günlerde ‘sonra bakarım’ dediğin bir konu oldu mu? İki seçenek arasında kaldığın küçük bir şey de olabilir."

    fun respond(messages: List<DecisionMessage>): DecisionSuggestion {
        // A rejected candidate restarts the conversation: only user answers after the last rejection count.
        val reset = messages.indexOfLast { it.role == "user" && it.content == "Bu adayı reddediyorum; bu bir karar değil. Başka bir konuyu bulmama yardımcı ol." }
        // With no rejection, reset is -1, so drop(0) keeps every message; with a rejection at
        // index 4, only user messages from index 5 are counted.
        val answers = messages.drop(reset + 1).filter { it.role == "user" }
        // Right after a rejection, this acknowledges it instead of repeating the opening question.
        if (reset >= 0 && answers.isEmpty()) {
            return DecisionSuggestion("Bu adayı bıraktık. Başka hangi konuda ‘bir ara bakarım’ diyorsun?")
        }
        return when (answers.size) {
            0 -> DecisionSuggestion(opening)
            1 -> DecisionSuggestion("Burada hangi iki seçenek arasında kaldın? Yoksa kararın belli de ilk adımı mı erteliyorsun?")
            2 -> DecisionSuggestion("Bu konuyu bekleten şey ne: eksik bilgi, zaman, birinden yanıt ya da yanlış seçme endişesi mi?")
            else -> DecisionSuggestion(
                "Anlattığın konuyu bir karar adayı olarak ayırdım. Başlığını düzenleyip kaydedebilir veya bu adayı bırakabilirsin.",
                answers.first().content.take(200),
                answers.last().content.take(2000)
            )
        }
    }
}
