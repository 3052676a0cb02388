@file:JvmName("ScreenKt")

package com.ralvozo.iptvnovaplayertv.ui.navigation

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Form encoding, twice: Navigation decodes a path argument once (percent escapes only), then the
 * receiver's decode() turns "+" back into a space and "%2F" into "/", so "+" and "%" come back too.
 */
internal fun enc(s: String) = URLEncoder.encode(URLEncoder.encode(s, "UTF-8"), "UTF-8")

fun String.decode(): String = URLDecoder.decode(this, "UTF-8")
