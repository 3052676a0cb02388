/*
 * Sort choices for lists, each carrying the label shown to users.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

enum class SortOrder(val label: String) {

    AZ("A → Z"),

    ZA("Z → A"),

    RATING_DESC("⭐ Note ↓"),

    RATING_ASC("⭐ Note ↑"),
}
