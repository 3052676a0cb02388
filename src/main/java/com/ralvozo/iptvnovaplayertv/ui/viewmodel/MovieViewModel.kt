package com.ralvozo.iptvnovaplayertv.ui.viewmodel

/**
 * Fixed category key, internal so only visible within this module.
 */
internal const val CAT_FAV_MOVIES = "__FAV_MOVIES__"
