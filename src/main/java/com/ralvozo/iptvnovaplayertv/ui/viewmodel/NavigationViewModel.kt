/*
 * Holds app-wide navigation and session state as Compose state, so reading screens recompose on
 * change. The UI scale and the logged-in profile id, server URL, username and password are read
 * from the "app_settings" SharedPreferences at creation. They are written back by the uiScale
 * setter, setSession and logout. The selected movie or series, the current profile and the pending
 * seek position live only in memory.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.ralvozo.iptvnovaplayertv.data.local.entity.Profile
import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.data.model.Series

class NavigationViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)

    // Réglage zoom UI — réactif (Compose écoute ce State) + persisté
    private val _uiScale = mutableStateOf(prefs.getFloat("ui_scale", 0.85f))
    /**
     * Setting the value updates the Compose state at once and persists it with apply, which writes
     * in the background. The value 0.85 applies when nothing is stored.
     */
    var uiScale: Float
        get() = _uiScale.value
        set(value) { _uiScale.value = value; prefs.edit().putFloat("ui_scale", value).apply() }
    /**
     * Renamed on the JVM because the uiScale property already generates a setter with this name
     * and signature.
     */
    @JvmName("updateUiScale") fun setUiScale(value: Float) { uiScale = value }

    /** Réglages d'interface vus par SettingsScreen (copy puis savePreferences). */
    val preferences: AppPreferences get() = AppPreferences(uiScale)
    /**
     * Only uiScale is carried, so saving goes through the same persisting setter.
     */
    fun savePreferences(pref: AppPreferences) { uiScale = pref.uiScale }

    // Profil connecté (restauré depuis SharedPreferences)
    var profileId: Long by mutableStateOf(prefs.getLong("last_profile_id", 0L))
    
    var serverUrl: String by mutableStateOf(prefs.getString("last_server_url", "") ?: "")
    var username: String by mutableStateOf(prefs.getString("last_username", "") ?: "")
    var password: String by mutableStateOf(prefs.getString("last_password", "") ?: "")

    fun setSession(id: Long, url: String, user: String, pass: String) {
        profileId = id
        serverUrl = url
        username = user
        password = pass
        prefs.edit().apply {
            putLong("last_profile_id", id)
            putString("last_server_url", url)
            putString("last_username", user)
            putString("last_password", pass)
            apply()
        }
    }

    /**
     * Clears the values in memory and removes the keys, so the next launch reads 0L and empty
     * strings.
     */
    fun logout() {
        profileId = 0L
        serverUrl = ""
        username = ""
        password = ""
        prefs.edit().apply {
            remove("last_profile_id")
            remove("last_server_url")
            remove("last_username")
            remove("last_password")
            apply()
        }
    }

    // Film sélectionné
    var selectedMovie: Movie? by mutableStateOf(null)
    /**
     * Same JVM renaming as setUiScale, which avoids a clash with the property's generated setter.
     */
    @JvmName("selectMovie") fun setSelectedMovie(movie: Movie?) { selectedMovie = movie }

    // Série sélectionnée
    var selectedSeries: Series? by mutableStateOf(null)
    @JvmName("selectSeries") fun setSelectedSeries(series: Series?) { selectedSeries = series }

    // Profil courant
    var currentProfile: Profile? by mutableStateOf(null)

    // Position de reprise (ms) en attente
    var pendingSeekMs: Long by mutableStateOf(0L)
}

/** Préférences persistées de l'interface (la taille est enregistrée sous "ui_scale"). */
data class AppPreferences(val uiScale: Float)
