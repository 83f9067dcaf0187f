package com.syvarix.pusula.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.syvarix.pusula.domain.BadHabitVersion
import com.syvarix.pusula.domain.CalendarPeriod
import com.syvarix.pusula.domain.Dimension
import com.syvarix.pusula.domain.Habit
import com.syvarix.pusula.domain.HabitKind
import com.syvarix.pusula.domain.LifeArea
import com.syvarix.pusula.domain.Profile
import com.syvarix.pusula.domain.Project
import com.syvarix.pusula.domain.ProjectProgress
import com.syvarix.pusula.domain.PusulaEngine
import com.syvarix.pusula.domain.PusulaState
import com.syvarix.pusula.domain.RecoveryKind
import com.syvarix.pusula.domain.RecoveryStep
import com.syvarix.pusula.domain.RelationRuleVersion
import com.syvarix.pusula.domain.ScheduleVersion
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

// The editors PusulaApp opens: each fills its domain class from the fields the user gives and
// sends one command; the repository and the engine check the rest and report their own message.

@Composable
private fun Field(state: MutableState<String>, label: String, limit: Int = 200) =
    OutlinedTextField(state.value, { state.value = it.take(limit) }, Modifier.fillMaxWidth(), label = { Text(label) })

@Composable
private fun DimensionChoices(state: PusulaState, selected: MutableState<List<String>>) {
    if (state.dimensions.isEmpty()) Text("Önce bir hayat boyutu ekle.", color = muted)
    state.dimensions.forEach { dimension ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(dimension.id in selected.value, { on -> selected.value = if (on) selected.value + dimension.id else selected.value - dimension.id })
            Text(dimension.name)
        }
    }
}

private val periods = CalendarPeriod.entries.map { it.name to periodName(it) }

/** "HH:mm" list to minutes of the day, sorted; null when a time is malformed. */
private fun closings(text: String): List<Int>? = text.split(',', ' ').filter { it.isNotBlank() }.map { part ->
    val pieces = part.trim().split(':')
    if (pieces.size != 2) return null
    val hour = pieces[0].toIntOrNull() ?: return null
    val minute = pieces[1].toIntOrNull() ?: return null
    hour * 60 + minute
}.sorted()

@Composable
fun ProfileForm(state: PusulaState, now: Long, dispatch: (UiCommand) -> Unit, close: () -> Unit) {
    val profile = state.profiles.firstOrNull()
    val name = rememberSaveable { mutableStateOf(profile?.name.orEmpty()) }
    val birthYear = rememberSaveable { mutableStateOf(profile?.birthYear?.takeIf { it > 0 }?.toString().orEmpty()) }
    Modal("Profil", close, {
        dispatch(
            UiCommand.SaveProfile(
                (profile ?: Profile(id = UUID.randomUUID().toString(), trackingStartedAt = now))
                    .copy(name = name.value.trim(), birthYear = birthYear.value.toIntOrNull() ?: 0),
            ),
        )
        close()
    }) {
        Field(name, "Adın")
        Field(birthYear, "Doğum yılı (isteğe bağlı)", 4)
        Text("Saat dilimi: ${profile?.timeZone ?: Profile().timeZone}", color = muted)
    }
}

@Composable
fun GoodHabitForm(state: PusulaState, habit: Habit?, now: Long, dispatch: (UiCommand) -> Unit, close: () -> Unit) {
    val current = state.scheduleVersions.filter { it.habitId == habit?.id }.maxByOrNull { it.effectiveAt }
    val name = rememberSaveable { mutableStateOf(habit?.name.orEmpty()) }
    val reason = rememberSaveable { mutableStateOf(habit?.reason.orEmpty()) }
    val times = rememberSaveable { mutableStateOf((current?.closingMinutes ?: listOf(720, 1260)).joinToString(", ") { "%02d:%02d".format(it / 60, it % 60) }) }
    val days = rememberSaveable { mutableStateOf((current?.activeDays ?: (1..7).toList()).joinToString(",")) }
    val dimensions = rememberSaveable { mutableStateOf(habit?.dimensionIds.orEmpty()) }
    val desired = rememberSaveable { mutableStateOf(habit?.desiredFuture.orEmpty()) }
    val concern = rememberSaveable { mutableStateOf(habit?.concern.orEmpty()) }
    val promise = rememberSaveable { mutableStateOf(habit?.promiseDimensionId.orEmpty()) }
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    Modal(if (habit == null) "Sürdürmek istediğin davranış" else habit.name, close, {
        val minutes = closings(times.value)
        val active = days.value.split(',').mapNotNull { it.trim().toIntOrNull() }
        when {
            name.value.isBlank() -> error.value = "Davranışın adını yaz."
            minutes == null -> error.value = "Kapanış saatlerini SS:DD biçiminde yaz."
            else -> {
                val id = habit?.id ?: UUID.randomUUID().toString()
                val saved = (habit ?: Habit(id = id, kind = HabitKind.GOOD, createdAt = now))
                    .copy(
                        name = name.value.trim(), reason = reason.value.trim(), dimensionIds = dimensions.value, desiredFuture = desired.value.trim(),
                        concern = concern.value.trim(), promiseDimensionId = promise.value.ifBlank { null },
                    )
                val schedule = ScheduleVersion(UUID.randomUUID().toString(), id, now, active, minutes, promiseDimensionId = saved.promiseDimensionId)
                error.value = runCatching { PusulaEngine.validateSchedule(schedule) }.exceptionOrNull()?.message
                if (error.value == null) {
                    dispatch(UiCommand.SaveGoodHabit(saved, schedule))
                    close()
                }
            }
        }
    }) {
        Field(name, "Ne yapmak istiyorsun?")
        Field(reason, "Neden önemli?", 2_000)
        Field(times, "Kapanış saatleri (ör. 12:00, 21:00)")
        Field(days, "Günler (1 Pazartesi … 7 Pazar)")
        Field(desired, "İstediğin hayat", 2_000)
        Field(concern, "Endişen", 2_000)
        DimensionChoices(state, dimensions)
        Text("Söz verdiğin boyut", color = muted)
        ChoiceList(listOf("" to "Yok") + state.dimensions.map { it.id to it.name }, promise.value) { promise.value = it }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun BadHabitForm(state: PusulaState, habit: Habit?, now: Long, dispatch: (UiCommand) -> Unit, close: () -> Unit) {
    val current = state.badHabitVersions.filter { it.habitId == habit?.id }.maxByOrNull { it.effectiveAt }
    val name = rememberSaveable { mutableStateOf(habit?.name.orEmpty()) }
    val period = rememberSaveable { mutableStateOf((current?.period ?: CalendarPeriod.WEEK).name) }
    val usual = rememberSaveable { mutableStateOf((current?.usualFrequency ?: 3).toString()) }
    val threshold = rememberSaveable { mutableStateOf((current?.alarmThreshold ?: 3).toString()) }
    val target = rememberSaveable { mutableStateOf((current?.targetFrequency ?: 0).toString()) }
    val recovery = rememberSaveable { mutableStateOf(state.recoverySteps.firstOrNull { it.id == habit?.recoveryStepId }?.title.orEmpty()) }
    val recordFirst = rememberSaveable { mutableStateOf(false) }
    val dimensions = rememberSaveable { mutableStateOf(habit?.dimensionIds.orEmpty()) }
    val desired = rememberSaveable { mutableStateOf(habit?.desiredFuture.orEmpty()) }
    val concern = rememberSaveable { mutableStateOf(habit?.concern.orEmpty()) }
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    Modal(if (habit == null) "Azaltmak istediğin davranış" else habit.name, close, {
        val id = habit?.id ?: UUID.randomUUID().toString()
        val step = recovery.value.takeIf { it.isNotBlank() }?.let {
            RecoveryStep(habit?.recoveryStepId ?: UUID.randomUUID().toString(), id, it.trim(), RecoveryKind.STANDALONE, dimensions.value)
        }
        val version = BadHabitVersion(
            UUID.randomUUID().toString(), id, now, CalendarPeriod.valueOf(period.value),
            usual.value.toIntOrNull() ?: -1, threshold.value.toIntOrNull() ?: -1, target.value.toIntOrNull() ?: -1,
            dimensions.value.takeIf { it.isNotEmpty() },
        )
        error.value = if (name.value.isBlank()) "Davranışın adını yaz." else runCatching { PusulaEngine.validateBadVersion(version) }.exceptionOrNull()?.message
        if (error.value == null) {
            val saved = (habit ?: Habit(id = id, kind = HabitKind.BAD, createdAt = now))
                .copy(
                    name = name.value.trim(), dimensionIds = dimensions.value, recoveryStepId = step?.id, desiredFuture = desired.value.trim(),
                    concern = concern.value.trim(),
                )
            dispatch(UiCommand.SaveBadHabit(saved, version, step, recordFirst.value))
            close()
        }
    }) {
        Field(name, "Neyi azaltmak istiyorsun?")
        ChoiceList(periods, period.value) { period.value = it }
        Field(usual, "Genelde ${periodUnit(CalendarPeriod.valueOf(period.value))} kaç kez", 4)
        Field(threshold, "Alarm sınırı", 4)
        Field(target, "Hedef", 4)
        Field(recovery, "Olunca dönüş adımın (isteğe bağlı)")
        Field(desired, "İstediğin hayat", 2_000)
        Field(concern, "Endişen", 2_000)
        if (habit == null) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(recordFirst.value, { recordFirst.value = it })
            Text("Şimdi bir kez oldu olarak kaydet")
        }
        DimensionChoices(state, dimensions)
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun DimensionForm(dimension: Dimension?, dispatch: (UiCommand) -> Unit, close: () -> Unit) {
    val name = rememberSaveable { mutableStateOf(dimension?.name.orEmpty()) }
    val description = rememberSaveable { mutableStateOf(dimension?.description.orEmpty()) }
    Modal("Hayat boyutu", close, {
        if (name.value.isNotBlank()) {
            dispatch(UiCommand.SaveDimension(Dimension(dimension?.id ?: UUID.randomUUID().toString(), name.value.trim(), description.value.trim())))
            close()
        }
    }) {
        Field(name, "Boyutun adı (ör. Sağlık)")
        Field(description, "Açıklama", 2_000)
    }
}

@Composable
fun RuleForm(state: PusulaState, rule: RelationRuleVersion?, now: Long, dispatch: (UiCommand) -> Unit, close: () -> Unit) {
    val bad = state.habits.filter { it.kind == HabitKind.BAD && it.archivedAt == null }
    val source = rememberSaveable { mutableStateOf(rule?.sourceHabitId ?: bad.firstOrNull()?.id.orEmpty()) }
    val target = rememberSaveable { mutableStateOf(rule?.targetHabitId ?: bad.getOrNull(1)?.id.orEmpty()) }
    val window = rememberSaveable { mutableStateOf((rule?.windowMinutes ?: 90).toString()) }
    val multiplier = rememberSaveable { mutableStateOf((rule?.multiplier ?: 2.0).toString()) }
    val enabled = rememberSaveable { mutableStateOf(rule?.enabled ?: true) }
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    Modal("İlişki kuralı", close, {
        val version = RelationRuleVersion(
            UUID.randomUUID().toString(), rule?.ruleId ?: UUID.randomUUID().toString(), source.value, target.value,
            window.value.toIntOrNull() ?: 0, multiplier.value.replace(',', '.').toDoubleOrNull() ?: 0.0, now, enabled.value,
        )
        error.value = runCatching { PusulaEngine.validateRule(version) }.exceptionOrNull()?.message
        if (error.value == null) {
            dispatch(UiCommand.SaveRule(version))
            close()
        }
    }) {
        Text("Önce olan", color = muted)
        ChoiceList(bad.map { it.id to it.name }, source.value) { source.value = it }
        Text("Etkilediği", color = muted)
        ChoiceList(bad.map { it.id to it.name }, target.value) { target.value = it }
        Field(window, "Süre (dakika)", 5)
        Field(multiplier, "Katsayı (1–3)", 4)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(enabled.value, { enabled.value = it })
            Text("Kural açık")
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun LifeAreaForm(state: PusulaState, area: LifeArea?, now: Long, dispatch: (UiCommand) -> Unit, close: () -> Unit) {
    val name = rememberSaveable { mutableStateOf(area?.name.orEmpty()) }
    val period = rememberSaveable { mutableStateOf((area?.period ?: CalendarPeriod.WEEK).name) }
    val previous = rememberSaveable { mutableStateOf((area?.previousFrequency ?: 1).toString()) }
    val target = rememberSaveable { mutableStateOf((area?.targetFrequency ?: 1).toString()) }
    val desired = rememberSaveable { mutableStateOf(area?.desiredFuture.orEmpty()) }
    val zone = ZoneId.of(state.profile.timeZone)
    val lastContact = rememberSaveable { mutableStateOf(area?.approximateLastContactAt?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate().toString() }.orEmpty()) }
    val reason = rememberSaveable { mutableStateOf(area?.reasonForDistance.orEmpty()) }
    val concern = rememberSaveable { mutableStateOf(area?.concern.orEmpty()) }
    val project = rememberSaveable { mutableStateOf(area?.deferredForProjectId.orEmpty()) }
    val dimensions = rememberSaveable { mutableStateOf(area?.dimensionIds.orEmpty()) }
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    Modal("Hayat alanı", close, {
        val previousCount = previous.value.toIntOrNull()
        val targetCount = target.value.toIntOrNull()
        val last = runCatching { lastContact.value.trim().takeIf { it.isNotEmpty() }?.let { LocalDate.parse(it).atStartOfDay(zone).toInstant().toEpochMilli() } }
        if (name.value.isBlank() || previousCount == null || targetCount == null || previousCount < 0 || targetCount < 0) {
            error.value = "Adı ve sıklıkları yaz."
        } else if (last.isFailure) {
            error.value = "Son temas tarihini YYYY-AA-GG biçiminde yaz."
        } else {
            dispatch(
                UiCommand.SaveLifeArea(
                    (area ?: LifeArea(id = UUID.randomUUID().toString(), trackedSince = now)).copy(
                        name = name.value.trim(), period = CalendarPeriod.valueOf(period.value), previousFrequency = previousCount,
                        targetFrequency = targetCount, desiredFuture = desired.value.trim(), dimensionIds = dimensions.value,
                        approximateLastContactAt = last.getOrNull(), reasonForDistance = reason.value.trim(), concern = concern.value.trim(),
                        deferredForProjectId = project.value.ifBlank { null },
                    ),
                ),
            )
            close()
        }
    }) {
        Field(name, "Alan (ör. Annemle görüşmek)")
        ChoiceList(periods, period.value) { period.value = it }
        Field(previous, "Eskiden ${periodUnit(CalendarPeriod.valueOf(period.value))} kaç kez", 4)
        Field(target, "İstediğin sıklık", 4)
        Field(desired, "İstediğin gelecek", 2_000)
        Field(lastContact, "Son temas, yaklaşık (YYYY-AA-GG, isteğe bağlı)", 10)
        Field(reason, "Ara verme gerekçen", 2_000)
        Field(concern, "Endişen", 2_000)
        Text("Uğruna ertelediğin proje", color = muted)
        ChoiceList(listOf("" to "Yok") + state.projects.map { it.id to it.name }, project.value) { project.value = it }
        DimensionChoices(state, dimensions)
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun ProjectForm(now: Long, dispatch: (UiCommand) -> Unit, close: () -> Unit) {
    val name = rememberSaveable { mutableStateOf("") }
    Modal("Proje", close, {
        if (name.value.isNotBlank()) {
            dispatch(UiCommand.SaveProject(Project(UUID.randomUUID().toString(), name.value.trim(), now)))
            close()
        }
    }) { Field(name, "Projenin adı") }
}

@Composable
fun ProgressForm(project: Project, now: Long, dispatch: (UiCommand) -> Unit, close: () -> Unit) {
    val note = rememberSaveable { mutableStateOf("") }
    val minutes = rememberSaveable { mutableStateOf("") }
    val milestone = rememberSaveable { mutableStateOf(false) }
    Modal("${project.name} · ilerleme", close, {
        if (note.value.isNotBlank()) {
            dispatch(UiCommand.AddProgress(ProjectProgress(UUID.randomUUID().toString(), project.id, now, note.value.trim(), milestone.value, minutes.value.toIntOrNull())))
            close()
        }
    }) {
        Field(note, "Ne yaptın?", 2_000)
        Field(minutes, "Süre (dakika, isteğe bağlı)", 5)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(milestone.value, { milestone.value = it })
            Text("Kilometre taşı")
        }
    }
}

@Composable
fun SingleBehaviorForm(state: PusulaState, dispatch: (UiCommand) -> Unit, close: () -> Unit) {
    val title = rememberSaveable { mutableStateOf("") }
    val score = rememberSaveable { mutableStateOf("0") }
    val note = rememberSaveable { mutableStateOf("") }
    val dimensions = rememberSaveable { mutableStateOf(emptyList<String>()) }
    Modal("Tek seferlik davranış", close, {
        dispatch(UiCommand.RecordSingleBehavior(title.value, score.value.toIntOrNull() ?: 0, dimensions.value, note.value))
        close()
    }) {
        Field(title, "Ne yaptın?")
        Field(score, "Puanın (−10 … 10)", 3)
        Field(note, "Not", 2_000)
        DimensionChoices(state, dimensions)
    }
}
