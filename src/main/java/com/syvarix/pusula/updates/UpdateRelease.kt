/*
 * Manifest fields, each constrained by UpdatePolicy.parse before use.
 */
package com.syvarix.pusula.updates

import kotlinx.serialization.Serializable

@Serializable
data class UpdateRelease(val version: String, val versionCode: Long, val apk: String, val sha256: String, val sizeBytes: Long)
