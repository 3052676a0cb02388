package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import java.net.URL

/** Normalise une URL serveur : garde scheme + host + port, ajoute http:// si absent. */
internal fun extractServerUrl(raw: String): String {
    var u = raw.trim().trimEnd('/')
    if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
    return try {
        val url = URL(u)
        val port = url.port
        buildString {
            append(url.protocol).append("://").append(url.host)
            if (port != -1 && port != url.defaultPort) append(":").append(port)
            // On garde uniquement scheme + host + port — le path n'est PAS inclus.
        }
    } catch (_: Exception) { u }
}
