package com.ralvozo.iptvnovaplayertv.ui.viewmodel

/**
 * Matched by exact string value, so changing this text changes which entries compare equal to it.
 */
const val CAT_FAV_SERIES = "__FAV_SERIES__"
