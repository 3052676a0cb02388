package com.ralvozo.iptvnovaplayertv.ui.viewmodel

/**
 * channelCount checks these ids before categoryCounts, so a real category with the same id would
 * be shadowed.
 */
const val CAT_ALL = "__ALL__"
const val CAT_FAV = "__FAV__"
