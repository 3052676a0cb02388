package com.ralvozo.iptvnovaplayertv.ui.screens

/** Server and credentials parsed from an M3U playlist. */
internal data class ParsedM3u(val serverUrl: String, val username: String, val password: String)
