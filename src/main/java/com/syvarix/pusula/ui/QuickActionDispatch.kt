/*
 * Turns a quick-action id string into either opening an editor or dispatching a record command.
 */
package com.syvarix.pusula.ui

import com.syvarix.pusula.domain.HabitKind
import com.syvarix.pusula.domain.PusulaState

fun performQuickAction(id: String, state: PusulaState, now: Long, dispatch: (UiCommand) -> Unit, edit: (Editor) -> Unit) {
    // The id after "good:" is passed on unchecked, while "bad:" and "avoid:" dispatch only for an
    // unarchived BAD habit; e.g. "avoid:h1" sends RecordAvoidance("h1") only if habit h1
    // qualifies, and any unmatched id does nothing.
    when { id == "history" -> edit(Editor.History); id == "single" -> edit(Editor.SingleBehavior); id == "decision" -> edit(Editor.Decision(quick = true)); id.startsWith("good:") -> dispatch(UiCommand.RecordGood(id.removePrefix("good:"))); id.startsWith("bad:") -> state.habits.find { it.id == id.removePrefix("bad:") && it.kind == HabitKind.BAD && it.archivedAt == null }?.let { dispatch(UiCommand.RecordBad(it.id)) }; id.startsWith("avoid:") -> state.habits.find { it.id == id.removePrefix("avoid:") && it.kind == HabitKind.BAD && it.archivedAt == null }?.let { dispatch(UiCommand.RecordAvoidance(it.id)) } }
}
