@file:JvmName("ScreenKt")

package com.ralvozo.iptvnovaplayertv.ui.navigation

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Each createRoute fills these placeholders in order: the id as is, then the encoded server, user
 * and password strings.
 */
sealed class Screen(val route: String) {
    object Login       : Screen("login")
    object Home        : Screen("home/{profileId}/{serverUrl}/{username}/{password}") {
        /**
         * Encoding keeps a server URL's slashes inside one path segment; the receiver restores
         * them with decode().
         */
        fun createRoute(id: Long, s: String, u: String, p: String) =
            "home/$id/${enc(s)}/${enc(u)}/${enc(p)}"
    }
    object LiveTV      : Screen("livetv/{profileId}/{serverUrl}/{username}/{password}") {
        fun createRoute(id: Long, s: String, u: String, p: String) =
            "livetv/$id/${enc(s)}/${enc(u)}/${enc(p)}"
    }
    object MoviesBrowse : Screen("moviesbrowse")
    object SeriesBrowse : Screen("seriesbrowse")
    object MovieDetail  : Screen("moviedetail")
    object SeriesDetail : Screen("seriesdetail")
    object Favorites   : Screen("favorites")
    object MultiView   : Screen("multiview")
    object Settings    : Screen("settings")
    object Search      : Screen("search")
    object Player      : Screen("player/{streamUrl}/{title}/{type}") {
        /**
         * type is not encoded, so it must not contain a slash.
         */
        fun createRoute(streamUrl: String, title: String, type: String = "live") =
            "player/${enc(streamUrl)}/${enc(title)}/$type"
    }
}

/**
 * Form encoding, twice: Navigation decodes a path argument once (percent escapes only), then the
 * receiver's decode() turns "+" back into a space and "%2F" into "/", so "+" and "%" come back too.
 */
internal fun enc(s: String) = URLEncoder.encode(URLEncoder.encode(s, "UTF-8"), "UTF-8")

fun String.decode(): String = URLDecoder.decode(this, "UTF-8")
