package app.zonal.plan

import kotlin.math.abs

/**
 * Where the item being dragged (currently at [from]) should land, given its accumulated [offsetPx]
 * and the current row [tops]/[heights]: the row whose vertical centre is closest to the dragged
 * row's centre. Returns [from] when there is no movement or the inputs are unusable. O(n).
 */
fun reorderTarget(from: Int, offsetPx: Float, tops: List<Float>, heights: List<Int>): Int {
    // An out-of-range start index, mismatched lists or an empty list leave the item where it is.
    if (from !in tops.indices || tops.size != heights.size || tops.isEmpty()) return from
    if (heights[from] <= 0) return from
    val draggedCentre = tops[from] + heights[from] / 2f + offsetPx
    var best = from; var bestDist = Float.POSITIVE_INFINITY
    for (i in tops.indices) {
        // Rows with no height are never chosen as targets.
        if (heights[i] <= 0) continue
        val d = abs(draggedCentre - (tops[i] + heights[i] / 2f))
        // Strict comparison means that on equal distances the lower index wins.
        if (d < bestDist) { bestDist = d; best = i }
    }
    return best
}

/**
 * After moving an item from index [from] to [to] (list.add(to, list.removeAt(from))), the new index
 * of an item that previously sat at [index]. Pure index arithmetic.
 * [from] == [to] is a no-op (returns [index]).
 */
fun indexAfterMove(index: Int, from: Int, to: Int): Int = when {
    from == to -> index
    index == from -> to
    from < to -> if (index in (from + 1)..to) index - 1 else index
    else -> if (index in to until from) index + 1 else index
}
