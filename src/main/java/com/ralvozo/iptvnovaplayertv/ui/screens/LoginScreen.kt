/*
 * Builds the sign-in screen, which shows either the saved profiles or a form that creates a new
 * one. The account form gives server, user and password directly, and the M3U form gives one
 * playlist URL that parseM3uUrl splits into the same three values. Both forms go through
 * addProfile, which validates the values, hands them to createProfile and calls onLogin from its
 * callback. While the view model's sync state is active, its progress panel replaces the forms.
 * The shown mode comes from chosenMode and otherwise from whether profiles exist, and LoginField,
 * LoginButton and ProfileRow give each control a visible focus state for remote navigation.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralvozo.iptvnovaplayertv.data.local.entity.Profile
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.ProfileViewModel
import java.net.URI
import java.net.URLDecoder

private val LoginBg   = Color(0xFF08080C)
private val LoginCard = Color(0xFF14141F)
private val LoginRed  = Color(0xFFE5153A)

/**
 * Server and credentials of an M3U URL such as
 * http://host:port/get.php?username=u&password=p&type=m3u_plus, or null when the username or
 * password is missing.
 */
internal fun parseM3uUrl(url: String): ParsedM3u? = runCatching {
    val raw = url.trim().let { if ("://" in it) it else "http://$it" }
    val uri = URI(raw)
    // rawQuery keeps the percent escapes, so splitting on & and = happens before decoding. A piece
    // without = is dropped, limit 2 keeps later = signs in the value (password=a=b gives a=b), and
    // toMap keeps the last of any duplicate keys. A missing query becomes one empty piece and so
    // yields no parameters.
    val params = (uri.rawQuery ?: "").split("&").mapNotNull { part ->
        part.split("=", limit = 2).takeIf { it.size == 2 }
            ?.let { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8") }
    }.toMap()
    val user = params["username"]
    val pass = params["password"]
    if (uri.host.isNullOrBlank() || user.isNullOrBlank() || pass.isNullOrBlank()) null
    else ParsedM3u("${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}", user, pass)
}.getOrNull()

/**
 * Saved profiles, or a form adding an Xtream account or an M3U source. A new profile is synced
 * first; onLogin runs once its sync has succeeded.
 */
@Composable
fun LoginScreen(
    onLogin: (profileId: Long, serverUrl: String, username: String, password: String) -> Unit,
    onError: (String) -> Unit,
    profileVm: ProfileViewModel = viewModel(),
) {
    val scale = LocalUIScale.current
    // This is null until the flow first emits, and mode below treats that like an empty list, so
    // the add form shows until the profiles arrive.
    val profiles by profileVm.profiles.collectAsState(initial = null)
    // The createProfile callback runs well after the click that set it up, so it reads the list
    // through this updated state rather than through a value captured when addProfile was called.
    val latestProfiles by rememberUpdatedState(profiles)
    val sync = profileVm.syncState
    // Until a mode is chosen, saved profiles are shown when there are any.
    var chosenMode by remember { mutableStateOf<LoginMode?>(null) }
    // While chosenMode is null the mode follows the data, so the screen flips from the add form to
    // the profile list as soon as a non-empty list arrives.
    val mode = chosenMode ?: if (profiles.isNullOrEmpty()) LoginMode.ADD_XTREAM else LoginMode.PROFILES
    var displayName by remember { mutableStateOf("") }
    var serverUrl by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var m3uUrl by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    // Puts the text under the form and also reports it through onError.
    fun refuse(text: String) {
        message = text
        onError(text)
    }

    // Both forms share this: the account form passes its typed fields and the M3U form passes what
    // parseM3uUrl extracted.
    fun addProfile(server: String, user: String, pass: String) {
        // The blank checks use the raw values. Server and user are trimmed afterwards, but the
        // password is passed unchanged, so spaces in it are kept.
        if (server.isBlank() || user.isBlank() || pass.isBlank()) {
            refuse("L'URL du serveur, le nom d'utilisateur et le mot de passe sont obligatoires")
            return
        }
        // Clears an earlier refusal before the new attempt starts.
        message = null
        chosenMode = mode   // after a failed sync, the form stays shown
        profileVm.createProfile(displayName.trim(), server.trim(), user.trim(), pass) { id ->
            // The stored profile holds the cleaned server URL.
            val p = latestProfiles?.find { it.id == id }
            // If the list hasn't yet emitted the new profile, the typed server, trimmed, is used
            // instead.
            onLogin(id, p?.serverUrl ?: server.trim(), user.trim(), pass)
        }
    }

    // Every size is multiplied by LocalUIScale, and the column scrolls, so a large scale still
    // leaves the whole form reachable.
    Box(Modifier.fillMaxSize().background(LoginBg), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = 560.dp * scale).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(24.dp * scale),
            verticalArrangement = Arrangement.spacedBy(12.dp * scale),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                when (mode) {
                    LoginMode.PROFILES -> "Qui regarde ?"
                    LoginMode.ADD_XTREAM -> "Ajouter un compte Xtream"
                    LoginMode.ADD_M3U -> "Ajouter une source M3U"
                },
                color = OrbWhite, fontSize = (26 * scale).sp, fontWeight = FontWeight.Bold
            )
            // While this is active no form is shown. After a failed sync, the Close button below
            // (through dismissSync) is the only way back to the forms.
            if (sync.isActive) {
                // The sync panel replaces the form until the sync ends or its error is dismissed.
                Box(Modifier.clip(RoundedCornerShape(16.dp * scale)).background(LoginCard)) {
                    // SyncProgressContent returns a composable lambda, which is invoked here in
                    // place.
                    SyncProgressContent(scale, sync)()
                }
                if (sync.error != null) {
                    LoginButton("Fermer", Color.DarkGray) { profileVm.dismissSync() }
                }
            } else when (mode) {
                LoginMode.PROFILES -> {
                    // Picking a saved profile calls onLogin at once with its stored credentials,
                    // without validation or a new sync.
                    profiles.orEmpty().forEach { p ->
                        ProfileRow(p, onClick = { onLogin(p.id, p.serverUrl, p.username, p.password) },
                            onDelete = { profileVm.deleteProfile(p) })
                    }
                    if (profiles.isNullOrEmpty()) Text("Aucun profil enregistré", color = OrbGray, fontSize = (13 * scale).sp)
                    // Every mode switch also clears the message, so an error from one form doesn't
                    // linger on another.
                    LoginButton("Ajouter un compte Xtream", OrbAccent) { message = null; chosenMode = LoginMode.ADD_XTREAM }
                    LoginButton("Ajouter une source M3U", LoginCard) { message = null; chosenMode = LoginMode.ADD_M3U }
                }
                LoginMode.ADD_XTREAM -> {
                    LoginField(displayName, { displayName = it }, "Nom du profil")
                    LoginField(serverUrl, { serverUrl = it }, "URL du serveur")
                    LoginField(username, { username = it }, "Nom d'utilisateur")
                    LoginField(password, { password = it }, "Mot de passe", isPassword = true)
                    LoginButton("Se connecter", LoginRed) { addProfile(serverUrl, username, password) }
                    LoginButton("Ajouter une source M3U", LoginCard) { message = null; chosenMode = LoginMode.ADD_M3U }
                }
                LoginMode.ADD_M3U -> {
                    LoginField(displayName, { displayName = it }, "Nom du profil")
                    LoginField(m3uUrl, { m3uUrl = it }, "URL M3U")
                    LoginButton("Se connecter", LoginRed) {
                        val parsed = parseM3uUrl(m3uUrl)
                        // A URL that lacks username or password, or fails to parse, is refused
                        // before anything is stored.
                        if (parsed == null) refuse("URL M3U invalide : nom d'utilisateur ou mot de passe manquant")
                        else addProfile(parsed.serverUrl, parsed.username, parsed.password)
                    }
                    LoginButton("Ajouter un compte Xtream", LoginCard) { message = null; chosenMode = LoginMode.ADD_XTREAM }
                }
            }
            // The way back to the list is offered only when saved profiles exist and no sync panel
            // is showing.
            if (!sync.isActive && mode != LoginMode.PROFILES && !profiles.isNullOrEmpty()) {
                LoginButton("← Profils enregistrés", LoginCard) { message = null; chosenMode = LoginMode.PROFILES }
            }
            // refuse sets this message, and any mode switch or new attempt clears it.
            message?.let { Text(it, color = LoginRed, fontSize = (13 * scale).sp) }
        }
    }
}

/**
 * A single-line outlined field. isPassword masks the text on screen only; the value passed to
 * onValueChange stays plain.
 */
@Composable
private fun LoginField(value: String, onValueChange: (String) -> Unit, label: String, isPassword: Boolean = false) {
    val scale = LocalUIScale.current
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontSize = (12 * scale).sp) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = OrbAccent, unfocusedBorderColor = Color(0xFF20202F),
            focusedTextColor = OrbWhite, unfocusedTextColor = OrbWhite,
            focusedLabelColor = OrbAccent, unfocusedLabelColor = OrbGray,
        ),
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * A full-width button that tracks its own focus to draw a white outline, so the remote's position
 * is visible.
 */
@Composable
private fun LoginButton(text: String, color: Color, onClick: () -> Unit) {
    val scale = LocalUIScale.current
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .border(2.dp * scale, if (focused) OrbWhite else Color.Transparent, RoundedCornerShape(8.dp * scale)),
        shape = RoundedCornerShape(8.dp * scale),
        colors = ButtonDefaults.buttonColors(containerColor = color),
    ) {
        Text(text, color = OrbWhite, fontSize = (14 * scale).sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The row itself is the clickable, focusable target that logs in. The delete button beside it is a
 * separate focus stop with a fixed width.
 */
@Composable
private fun ProfileRow(profile: Profile, onClick: () -> Unit, onDelete: () -> Unit) {
    val scale = LocalUIScale.current
    var focused by remember { mutableStateOf(false) }
    // avatarColor is parsed as an Android color string. parseColor throws on anything it can't
    // read, and that case falls back on OrbAccent.
    val avatar = runCatching { Color(android.graphics.Color.parseColor(profile.avatarColor)) }.getOrDefault(OrbAccent)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp * scale)) {
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(10.dp * scale))
                .background(if (focused) Color(0xFF1E1E30) else LoginCard)
                .border(2.dp * scale, if (focused) OrbWhite else Color.Transparent, RoundedCornerShape(10.dp * scale))
                .onFocusChanged { focused = it.isFocused }
                .clickable(onClick = onClick)
                .padding(12.dp * scale),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(44.dp * scale).background(avatar, CircleShape), contentAlignment = Alignment.Center) {
                Text(profile.initial, color = OrbWhite, fontSize = (20 * scale).sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp * scale))
            Column(Modifier.weight(1f)) {
                Text(profile.displayName, color = OrbWhite, fontSize = (15 * scale).sp, fontWeight = FontWeight.Bold)
                Text(profile.serverHint, color = OrbGray, fontSize = (11 * scale).sp)
            }
            // isSynced picks both the label and its color.
            Text(
                if (profile.isSynced) "✓ Synchronisé" else "Non synchronisé",
                color = if (profile.isSynced) Color(0xFF81C784) else OrbGray,
                fontSize = (11 * scale).sp
            )
        }
        Box(Modifier.width(120.dp * scale)) {
            LoginButton("Supprimer", LoginRed, onDelete)
        }
    }
}
