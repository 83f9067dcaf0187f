/*
 * Three constants, whose ordinals 0, 1 and 2 follow declaration order.
 */
package com.syvarix.pusula.data

internal enum class LogLayer {
    USAGE,
    SYSTEM,
    CRASH,
}
