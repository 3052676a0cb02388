/*
 * Immutable value for one search result; equality compares all six fields.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

data class SearchItem(
    val id: String,
    val title: String,
    val coverUrl: String,
    val type: String,
    val streamId: Int,
    val containerExtension: String = ""
)
