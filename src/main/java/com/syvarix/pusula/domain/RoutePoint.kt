/*
 * Holds one day's intended and actual values for a single dimension, all defaulting to zero, plus
 * evidence ids.
 */
package com.syvarix.pusula.domain

data class RoutePoint(
    val day: String,
    val dimensionId: String,
    val goodIntention: Double = 0.0,
    val goodActual: Double = 0.0,
    val badActual: Double = 0.0,
    val recoveryActual: Double = 0.0,
    val promiseActual: Double = 0.0,
    val lifeIntention: Double = 0.0,
    val lifeActual: Double = 0.0,
    val evidenceIds: List<String> = emptyList(),
)
