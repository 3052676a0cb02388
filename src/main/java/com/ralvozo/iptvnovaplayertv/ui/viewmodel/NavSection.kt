/*
 * Lists the navigation sections, each with a display label and an emoji icon.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

enum class NavSection(val label: String, val icon: String) {
    HOME("Accueil", "🏠"),
    LIVE("Live TV", "📡"),
    MOVIES("Films", "🎬"),
    SERIES("Séries", "🎭"),
    FAVORITES("Favoris", "⭐"),
    MULTIVIEW("Multi-View", "📺"),
    SETTINGS("Paramètres", "⚙️"),
}
