/*
 * Runs a six-step cooperative-introduction process held in an immutable CooperativeProcess: every
 * operation returns a changed copy and never mutates its input. record and answer move step and
 * status forward from user-entered results and fields. twoWeekdays and requestExtra set checkAt,
 * extraAt and snoozedUntil, and due reads these to decide whether a reminder may fire at a given
 * instant. summary renders a plain-text snapshot from the same state and leaves out results that a
 * later result corrects. All date arithmetic goes through one fixed zone, so weekdays, "today"
 * notice counts and the 09:00–21:00 window are local times.
 */
package com.syvarix.pusula.domain

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId

// Kooperatif girişimi akışı: adım başlıkları, bitme koşulları, sonuç kaydı, hatırlatma zamanlaması ve özet metni.
object CooperativeFlow {
    /**
     * Every epoch-millisecond conversion uses this zone, so changing it shifts the reminder
     * window, the weekend skip and which notices count as the same day.
     */
    val zone: ZoneId = ZoneId.of("Europe/Istanbul")
    const val invitation = "Merhaba, beni kooperatif tarafında biriyle tanıştırabileceğinizden söz etmiştiniz. Görüşmeye doğru hazırlanabilmem için kooperatifin adını ve türünü, tanıştıracağınız kişinin adını ve görevini öğrenebilir miyim? Bir de kendisiyle nasıl bir tanışıklığınız var; görüşmeyi nasıl ayarlamak uygun olur?"
    /**
     * Index 0 is an empty placeholder, so steps 1–6 index the list directly. title clamps the
     * step, so step 0 shows the first title and step 9 shows the last. summary indexes titles by
     * p.step as it is.
     */
    val titles = listOf("", "Seni tanıştıracak kişiye kooperatifi sor.", "Gelen yanıtı kaydet veya eksik tek bilgiyi sor.", "Bilinenleri, varsayımı ve görüşmede soracağın soruları ayır.", "İlk görüşmeyi yap; tek somut iş örneği ve sonraki teması kaydet.", "Tek iş akışı için sınırlı pilotu tanımla.", "Pilot sonucunu değerlendir; devam, daraltma veya duraklatma seç.")

    /** Varsa kullanıcının yazdığı sonraki adım, yoksa adıma ait varsayılan başlık. */
    fun title(p: CooperativeProcess): String =
        if (p.customAction.isNotBlank()) p.customAction else titles[p.step.coerceIn(1, 6)]
    /** Varsa kullanıcının yazdığı bitme koşulu, yoksa adıma ait varsayılan. */
    fun condition(p: CooperativeProcess): String = if (p.customCondition.isNotBlank()) p.customCondition else when (p.step) { 1 -> "Gönderdiğini veya konuştuğunu kendin kaydettin."; 2 -> "Kooperatif adı ve ilerlenebilir bir görüşme bağlantısı kaydedildi."; 3 -> "Kısa hazırlık ve görüşme talebi kaydedildi."; 4 -> "Somut iş örneği ve sonraki temas veya ihtiyaç çıkmadığı kaydedildi."; 5 -> "Kapsam, muhatap, gözden geçirme tarihi ve veri/uygunluk incelemesi kaydedildi."; else -> "Gözlem ve sonraki yön kullanıcı tarafından seçildi." }
    // Hafta sonu atlanarak ikinci iş gününün 12:30'u.
    fun twoWeekdays(now: Long): Long { var d = Instant.ofEpochMilli(now).atZone(zone).toLocalDate(); var c = 0; while (c < 2) { d = d.plusDays(1); if (d.dayOfWeek !in listOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)) c++ }; return d.atTime(12, 30).atZone(zone).toInstant().toEpochMilli() }
    // En erken bir saat sonrası; 09:00–21:00 dışına veya o gün zaten iki bildirim varsa ertesi sabaha kayar.
    fun requestExtra(p: CooperativeProcess, now: Long): CooperativeProcess { var t = Instant.ofEpochMilli(now + 60 * 60 * 1000L).atZone(zone); if (t.hour >= 21) t = t.toLocalDate().plusDays(1).atTime(9, 0).atZone(zone) else if (t.hour < 9) t = t.toLocalDate().atTime(9, 0).atZone(zone); val today = p.notices.count { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() == t.toLocalDate() }; if (today >= 2) t = t.toLocalDate().plusDays(1).atTime(9, 0).atZone(zone); return p.copy(extraAt = t.toInstant().toEpochMilli(), lastInteraction = now, snoozedUntil = maxOf(t.toInstant().toEpochMilli(), maxOf(p.snoozedUntil, if (p.status == ActionStatus.WAITING_EXTERNAL) p.checkAt else 0L))) }
    /**
     * Note length and timestamps are validated before the duplicate check, and a repeated result
     * id then returns p unchanged. Every accepted result bumps revision, clears extraAt and
     * snoozedUntil, and sets lastInteraction to recordedAt. A correction must name an existing
     * result id and forces BLOCKED with reviewRequired whatever its kind. A result for a step
     * other than the current one is stored without changing step or status. "done" with a custom
     * action only clears that action; otherwise it needs step 3 or later, marks DONE at step 6 and
     * advances other steps. "sent" or "spoke" at step 1 waits two weekdays from occurredAt; "wait"
     * and "followup" count from recordedAt. Unknown kinds are only stored.
     */
    fun record(p: CooperativeProcess, r: CooperativeResult): CooperativeProcess { require(r.note.length <= 2_000 && r.occurredAt <= r.recordedAt && r.occurredAt > 0); if (p.results.any { it.id == r.id }) return p; require(r.step in 1..6); r.corrects?.let { target -> require(p.results.any { it.id == target }) }; val updated = p.copy(revision = p.revision + 1, extraAt = 0, results = p.results + r, lastInteraction = r.recordedAt, snoozedUntil = 0); r.corrects?.let { return updated.copy(status = ActionStatus.BLOCKED, reviewRequired = true) }; if (r.step != p.step) return updated; return when (r.kind) { "done" -> { require(r.note.isNotBlank()); if (p.customAction.isNotBlank()) updated.copy(status = ActionStatus.READY, customAction = "", customCondition = "") else { require(p.step >= 3); if (p.step == 6) updated.copy(status = ActionStatus.DONE) else updated.copy(step = p.step + 1, status = ActionStatus.READY, customAction = "", customCondition = "") } }; "sent", "spoke" -> if (p.step == 1) updated.copy(step = 2, status = ActionStatus.WAITING_EXTERNAL, checkAt = twoWeekdays(r.occurredAt), customAction = "", customCondition = "") else updated; "started" -> updated.copy(status = ActionStatus.IN_PROGRESS); "wait" -> updated.copy(status = ActionStatus.WAITING_EXTERNAL, checkAt = twoWeekdays(r.recordedAt)); "followup" -> updated.copy(status = ActionStatus.WAITING_EXTERNAL, checkAt = twoWeekdays(r.recordedAt), followups = p.followups + 1); "blocked" -> updated.copy(status = ActionStatus.BLOCKED); "wrong_contact" -> updated.copy(status = ActionStatus.READY, customAction = "Uygun başka bir tanıştırma isteğini değerlendir.", customCondition = "Alternatif bağlantıyı veya yön değişikliğini kaydettim."); "no_need" -> updated.copy(status = ActionStatus.BLOCKED, customAction = "İhtiyaç çıkmadı; devam, daraltma veya duraklatma yönünü seç.", customCondition = "Sonraki yönü kendim seçtim."); "skip" -> updated.copy(status = ActionStatus.SKIPPED); "cancel" -> updated.copy(status = ActionStatus.CANCELLED); else -> updated } }
    /**
     * Each field value is capped at 500 characters, and a KNOWN field must not be blank. Step 2
     * advances to 3 only when both "cooperative" and "contact" are KNOWN and non-blank, but step 2
     * becomes READY either way; other steps keep their step and status. The field map is replaced
     * as a whole, extraAt and checkAt are cleared, and an "answer" result is appended whose id
     * comes from the new revision, so revision 4 yields "answer-5" together with a snapshot of the
     * fields.
     */
    fun answer(p: CooperativeProcess, fields: Map<String, KnownField>, now: Long): CooperativeProcess { require(fields.values.all { it.value.length <= 500 && (it.knowledge != Knowledge.KNOWN || it.value.isNotBlank()) }); val known = listOf("cooperative", "contact").all { fields[it]?.knowledge == Knowledge.KNOWN && fields[it]?.value?.isNotBlank() == true }; return p.copy(revision = p.revision + 1, step = if (p.step == 2 && known) 3 else p.step, status = if (p.step == 2) ActionStatus.READY else p.status, extraAt = 0, checkAt = 0, fields = fields, results = p.results + CooperativeResult("answer-${p.revision + 1}", p.step, "answer", "Gelen bilgi güncellendi.", now, now, fieldSnapshot = fields), lastInteraction = now) }
    // Hatırlatma yalnız 09:00–21:00 arasında, günde bir (ek istekle iki) kez; yanıtsız üç bildirim bir hafta içindeyse bir hafta susar.
    fun due(p: CooperativeProcess, now: Long): Boolean { if (!p.reminders || p.paused || p.reviewRequired || p.status in listOf(ActionStatus.DONE, ActionStatus.CANCELLED, ActionStatus.SKIPPED) || now < p.snoozedUntil || (p.status == ActionStatus.WAITING_EXTERNAL && now < p.checkAt)) return false; val t = Instant.ofEpochMilli(now).atZone(zone); val minute = t.hour * 60 + t.minute; if (minute !in 9 * 60 until 21 * 60) return false; val today = p.notices.count { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() == t.toLocalDate() }; val extra = p.extraAt > 0 && now >= p.extraAt; if (today >= if (extra) 2 else 1) return false; val backoff = p.notices.filter { it > p.lastInteraction }.sorted(); if (backoff.size >= 3 && backoff.takeLast(3).let { it.last() - it.first() <= 7L * 24 * 60 * 60 * 1000 } && now - backoff.last() < 7L * 24 * 60 * 60 * 1000) return false; return if (extra) true else if (t.dayOfWeek == DayOfWeek.SUNDAY) minute >= p.weeklyMinute else t.dayOfWeek != DayOfWeek.SATURDAY && minute >= p.reminderMinute }
    /**
     * "recent" keeps results recorded in the last seven days that no result corrects. Of these,
     * outcomes lists at most the last three sent, spoke, done, followup, no_need or wrong_contact
     * entries, each prefixed "K0" plus the step, and "done" falls to the else wording. The period
     * count includes only sent, spoke, done and followup. The "Şimdi" line reads titles directly,
     * so a custom action does not appear there. Condition is called on a copy with customCondition
     * cleared, so the step's default wording shows even when the user wrote one. Field contents
     * are left out: only the number of KNOWN fields is given, and the "Belirsizler" line names
     * cooperative and contact if they are not KNOWN.
     */
    fun summary(p: CooperativeProcess, id: String, now: Long): CooperativeSnapshot { val corrected = p.results.mapNotNull { it.corrects }.toSet(); val recent = p.results.filter { it.recordedAt >= now - 7L * 24 * 60 * 60 * 1000 && it.id !in corrected }; val outcomes = recent.filter { it.kind in listOf("sent", "spoke", "done", "followup", "no_need", "wrong_contact") }.takeLast(3).joinToString("\n") { "K0${it.step}: ${when (it.kind) { "sent" -> "gönderim beyanı"; "spoke" -> "konuşma beyanı"; "followup" -> "takip girişimi beyanı"; "wrong_contact" -> "uygun muhatap bulunmadığı kaydedildi"; "no_need" -> "görüşmede ihtiyaç çıkmadığı kaydedildi"; else -> "adımın bitme koşulunun sağlandığı beyanı (tüm proje tamamlandı anlamına gelmez)" }}" }.ifBlank { "Somut dış sonuç kaydı yok; iş yapılmadığı anlamına gelmez." }; val text = """
PUSULA / KOOPERATİF GİRİŞİMİ
Paket: $id · Proje: ${p.projectId} · Revizyon: ${p.revision}
Oluşturulma: ${Instant.ofEpochMilli(now).atZone(zone)}
Hedef: İlk kooperatif bağlantısını öğrenme/pilot fırsatına çevirmek.
Aşama: K0${p.step} · ${p.status}
Şimdi: ${titles[p.step]}
Bitti sayılır: ${condition(p.copy(customCondition = ""))}
Son kayıt: ${p.results.lastOrNull()?.let { Instant.ofEpochMilli(it.occurredAt).atZone(zone).toString() } ?: "henüz kayıt yok"}
Bu dönem: ${if (recent.isEmpty()) "kayıt yok; işin yapılmadığı anlamına gelmez" else "${recent.count { it.kind in listOf("sent", "spoke", "done", "followup") }} kullanıcı beyanlı sonuç kaydı"}
Sonuçlar (en çok üç):
$outcomes
Bekleme/engel: ${p.status}; takip girişimi ${p.followups}
Bilinenler: ${p.fields.values.count { it.knowledge == Knowledge.KNOWN }} alan kaydedildi; içerikleri paylaşılmadı.
Belirsizler: ${if (p.fields["cooperative"]?.knowledge != Knowledge.KNOWN) "kooperatif kimliği; " else ""}${if (p.fields["contact"]?.knowledge != Knowledge.KNOWN) "görüşme bağlantısı" else "ayrıntılar bu pakete eklenmedi"}
Açık karar: ${if (p.reviewRequired) "düzeltilen sonuç sonrası adımları gözden geçir" else "yok"}
Sonraki kontrol: ${if (p.checkAt > 0) Instant.ofEpochMilli(p.checkAt).atZone(zone) else "seçilmedi"}
Alev'e talep: Gerçek ilerlemeyi hazırlıktan ayır. En önemli engeli ve tek sonraki küçük eylemi, bitme koşulunu, gerekirse tek eksik soruyu öner. Başarı veya gelir garantisi verme.
""".trimIndent(); return CooperativeSnapshot(id, p.revision, text, now) }
}
