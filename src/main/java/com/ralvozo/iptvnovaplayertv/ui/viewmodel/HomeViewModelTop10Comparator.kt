package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import kotlin.comparisons.compareValues

// Orders pairs by their score, highest first.
class HomeViewModelTop10Comparator<T> : Comparator<Pair<T, Double>> {

    /**
     * Swapped arguments give descending order; NaN compares greatest, so sorts first.
     */
    override fun compare(a: Pair<T, Double>, b: Pair<T, Double>) = compareValues(b.second, a.second)

}
