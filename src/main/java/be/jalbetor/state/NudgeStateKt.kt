@file:JvmName("NudgeStateKt")

package be.jalbetor.state

import kotlin.math.roundToInt

/**
 * Two-value-tie rule: average of the two MIDDLE elements, rounded to the
 * nearest whole dBm (halves round up).
 */
fun median(xs: List<Int>): Int {
    // Returns 0 for empty input; callers pass only non-empty lists.
    if (xs.isEmpty()) return 0
    val s = xs.sorted()
    if (s.size % 2 == 1) return s[s.size / 2]
    // For example, -90 and -85 average to -87.5, which rounds to -87.
    return ((s[s.size / 2 - 1] + s[s.size / 2]) / 2.0).roundToInt()
}
