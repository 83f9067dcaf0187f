/*
 * Holds a titled story for an age and scenario, with evidence, assumptions and observed days.
 */
package com.syvarix.pusula.domain

data class FutureStory(
    val age: Int,
    val scenario: ScenarioKind,
    val title: String,
    val text: String,
    val evidence: List<String>,
    val assumptions: List<String>,
    val observedDays: Int
)
