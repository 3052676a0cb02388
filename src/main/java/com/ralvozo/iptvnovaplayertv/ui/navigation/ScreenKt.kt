@file:JvmName("ScreenKt")

package com.ralvozo.iptvnovaplayertv.ui.navigation

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Form encoding: a space becomes "+" and "/" becomes "%2F"; decode reverses both.
 */
internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

fun String.decode(): String = URLDecoder.decode(this, "UTF-8")
