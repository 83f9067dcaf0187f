package com.syvarix.pusula.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.syvarix.pusula.assistant.DayEntryRow
import java.time.ZonedDateTime

fun readDayText(day: MutableState<String>) = day.value

private fun writeDayText(day: MutableState<String>, s: String) { day.value = s }

fun readTimeText(time: MutableState<String>) = time.value

private fun writeTimeText(time: MutableState<String>, s: String) { time.value = s }

fun readEndDayText(endDay: MutableState<String>) = endDay.value

private fun writeEndDayText(endDay: MutableState<String>, s: String) { endDay.value = s }

fun readEndTimeText(endTime: MutableState<String>) = endTime.value

private fun writeEndTimeText(endTime: MutableState<String>, s: String) { endTime.value = s }

fun readActivityText(activity: MutableState<String>) = activity.value

private fun writeActivityText(activity: MutableState<String>, s: String) { activity.value = s }

fun readSplit(split: MutableState<Boolean>) = split.value

private fun writeSplit(split: MutableState<Boolean>, value: Boolean) { split.value = value }

// Default split point: the midpoint of the entry (half its length in minutes).
private fun newSplitTimeState(start: ZonedDateTime, e: DayEntryRow): MutableState<String> = mutableStateOf(
    start
        .plusMinutes((e.endAt - e.startAt) / 120_000L)
        .toLocalTime()
        .withSecond(0)
        .withNano(0)
        .toString(),
)

/**
 * The default holds a whole minute and reads "HH:mm". For example, a 09:00 start with a 3-hour
 * entry gives 10_800_000 / 120_000 = 90 minutes, so "10:30".
 */
fun readSplitTimeText(splitTime: MutableState<String>) = splitTime.value

private fun writeSplitTimeText(splitTime: MutableState<String>, s: String) { splitTime.value = s }

// Date of the entry's midpoint, used as the default split day.
private fun newSplitDayState(start: ZonedDateTime, e: DayEntryRow): MutableState<String> = mutableStateOf(
    start
        .plusMinutes((e.endAt - e.startAt) / 120_000L)
        .toLocalDate()
        .toString(),
)

/**
 * The default day can follow the start day when the midpoint passes midnight.
 */
fun readSplitDayText(splitDay: MutableState<String>) = splitDay.value

private fun writeSplitDayText(splitDay: MutableState<String>, s: String) { splitDay.value = s }

fun readSecondText(second: MutableState<String>) = second.value

private fun writeSecondText(second: MutableState<String>, s: String) { second.value = s }

fun readBusy(busy: MutableState<Boolean>) = busy.value

/**
 * Only busy and error have public writers, so code outside this file can set only these two
 * states.
 */
fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun readError(error: MutableState<String?>) = error.value

/**
 * Passing null clears the error.
 */
fun writeError(error: MutableState<String?>, value: String?) { error.value = value }

/**
 * Closing is ignored, not queued, while busy is true, so a dismiss during work has no effect until
 * the caller tries again after busy is cleared.
 */
private fun closeUnlessBusy(close: () -> Unit, busy: MutableState<Boolean>) {
    if (!readBusy(busy)) close()
}
