package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import java.net.URL

private const val BATCH_SIZE = 5000

private fun extractServerUrl(raw: String): String {
    var u = raw.trim().trimEnd('/')
    // If URL has no scheme, prepend http://
    if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
    // Unparsable input comes back trimmed and with a scheme, path included.
    return try {
        val parsed = URL(u)
        val port = parsed.port
        if (port != -1 && port != parsed.defaultPort)
            "${parsed.protocol}://${parsed.host}:$port"
        else
            "${parsed.protocol}://${parsed.host}"
    } catch (_: Exception) { u }
}
