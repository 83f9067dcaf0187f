/*
 * Lists, as a closed set, each editor screen the UI can show with the data it opens on; cases that
 * carry no data are singleton objects, and the rest are data classes compared by value.
 */
package com.syvarix.pusula.ui

import com.syvarix.pusula.data.FeedbackReport
import com.syvarix.pusula.domain.Dimension
import com.syvarix.pusula.domain.Habit
import com.syvarix.pusula.domain.LifeArea
import com.syvarix.pusula.domain.Project
import com.syvarix.pusula.domain.RelationRuleVersion

/**
 * Being sealed, a when over every case needs no else branch.
 */
sealed interface Editor {
    data class Area(val area: LifeArea? = null) : Editor
    data object ProjectEditor : Editor
    data class DimensionEditor(val dimension: Dimension? = null) : Editor
    data object DecisionChat : Editor
    data object SingleBehavior : Editor
    data class Rule(val rule: RelationRuleVersion? = null) : Editor
    data class Good(val habit: Habit? = null) : Editor
    data class Bad(val habit: Habit? = null) : Editor
    /**
     * Unlike the other data-carrying cases, Progress and HistoryForHabit have no default and
     * require their argument.
     */
    data class Progress(val project: Project) : Editor
    data class Feedback(val previous: FeedbackReport? = null) : Editor
    data object Profile : Editor
    data object History : Editor
    data class HistoryForHabit(val habitId: String) : Editor

    data class Decision(
        val id: String? = null,
        val quick: Boolean = false,
        val title: String = "",
        val reason: String = "",
        val action: String = "",
    ) : Editor
}
