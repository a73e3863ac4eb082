/*
 * Sorts P2pNetworkEval items by score, highest first; other element types throw
 * ClassCastException.
 */
package com.GardeRa.jinpengcar

import kotlin.comparisons.compareValues

class ScoreDescendingComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int =
    compareValues((b as MainActivity.P2pNetworkEval).score, (a as MainActivity.P2pNetworkEval).score)
}
