/*
 * Holds the whole app state as one serializable value made of entity lists, each empty by default.
 * It also derives the active profile, onboarding status and the latest revision of each decision.
 * These derived views are getters without backing fields, so they are recomputed on each read and
 * are not serialized.
 */
package com.syvarix.pusula.domain

import kotlinx.serialization.Serializable

@Serializable
data class PusulaState(
    val profiles: List<Profile> = emptyList(),
    val dimensions: List<Dimension> = emptyList(),
    val habits: List<Habit> = emptyList(),
    val scheduleVersions: List<ScheduleVersion> = emptyList(),
    val badHabitVersions: List<BadHabitVersion> = emptyList(),
    val rules: List<RelationRuleVersion> = emptyList(),
    val events: List<BehaviorEvent> = emptyList(),
    val recoverySteps: List<RecoveryStep> = emptyList(),
    val lifeAreas: List<LifeArea> = emptyList(),
    val projects: List<Project> = emptyList(),
    val progress: List<ProjectProgress> = emptyList(),
    val routeStarts: List<RouteStart> = emptyList(),
    val decisionEntries: List<DecisionEntry> = emptyList()
) {
    /**
     * Only the first profile counts. With no profiles a default Profile() is returned, so callers
     * never get null, yet onboarding still reports incomplete.
     */
    val profile: Profile get() = profiles.firstOrNull() ?: Profile()

    /** Onboarding ends when the first profile is saved. */
    val onboarding: Onboarding get() = Onboarding(completed = profiles.isNotEmpty())

    // Latest entry per decision: highest revision, then newest update, then greatest id.
    val decisions: List<DecisionEntry>
        get() = decisionEntries.groupBy { it.decisionId }.map { (_, revisions) ->
            revisions.maxWith(
                compareBy<DecisionEntry> { it.revision }.thenBy { it.updatedAt }.thenBy { it.id }
            )
        }
}

/**
 * Not marked serializable; it is rebuilt from the profile list whenever it is read.
 */
data class Onboarding(val completed: Boolean)
