/*
 * Immutable record describing one featured entry; its stream URL may be omitted.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

data class FeaturedItem(
    val id: Int,
    val title: String,
    val imageUrl: String,
    val description: String,
    val type: String,
    val streamUrl: String = "",
)
