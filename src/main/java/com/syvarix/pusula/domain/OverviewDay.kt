package com.syvarix.pusula.domain

/**
 * One day's date key with the summed route point actuals.
 */
data class OverviewDay(val day: String, val net: Double)
