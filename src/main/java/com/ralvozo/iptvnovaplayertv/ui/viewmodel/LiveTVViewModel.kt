/*
 * Drives the live TV screen through one LiveTVUiState held in a MutableStateFlow, which each
 * method replaces with an updated copy. initialize must be called first: it resets the state for a
 * profile and starts collecting that profile's channel favourites. While the state is still
 * loading, each favourites emission calls load, which reads categories, channels and counts from
 * the local repository. Afterwards selectCategory, search and the channel navigation methods
 * rework the shown list and the selection. toggleFavorite writes to the repository, and the
 * favourites collector carries the change back into the state.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvozo.iptvnovaplayertv.data.local.AppDatabase
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem
import com.ralvozo.iptvnovaplayertv.data.model.Category
import com.ralvozo.iptvnovaplayertv.data.model.Channel
import com.ralvozo.iptvnovaplayertv.data.model.EpgProgram
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Sentinel category ids for the all-channels and favourites pseudo-categories. channelCount, load,
 * selectCategory and search check for them before treating an id as a real category.
 */
const val CAT_ALL = "__ALL__"
const val CAT_FAV = "__FAV__"

class LiveTVViewModel(
    private val application: Application
) : AndroidViewModel(application) {

    /**
     * Every update assigns a new value built with copy, and the UI reads it through the read-only
     * state below.
     */
    private val _state = MutableStateFlow(LiveTVUiState())
    val state: StateFlow<LiveTVUiState> = _state.asStateFlow()

    private val repoLocal = LocalRepository.getInstance(application)

    // ── Init ─────
    fun initialize(profileId: Long, serverUrl: String, username: String, password: String) {
        // Évite de recharger le même profil s'il est déjà chargé
        if (_state.value.profileId == profileId && !_state.value.isLoading) return

        // Builds a fresh state instead of copying, so lists, search text and errors from another
        // profile are dropped. A different profile, or the same one still loading, gets past the
        // guard above.
        _state.value = LiveTVUiState(
            isLoading = true,
            serverUrl = serverUrl,
            username  = username,
            password  = password,
            profileId = profileId
        )
        // Observer les favoris en temps réel
        viewModelScope.launch {
            // Each emission turns item ids such as "channel_42" into 42, and an id that does not
            // parse becomes 0. The set also merges duplicates.
            repoLocal.channelFavorites(profileId).collect { favs ->
                val ids = favs.map { fav ->
                    fav.itemId.substringAfter("channel_").toIntOrNull() ?: 0
                }.toSet()
                // Only favoriteIds changes here, so channelCount(CAT_FAV) follows favourites added
                // or removed later.
                _state.value = _state.value.copy(favoriteIds = ids)
                // Loads once the favourites are known, so the favourites pseudo-category can be built.
                if (_state.value.isLoading) load()
            }
        }
    }

    // ── Chargement (base locale) ─────────────────────────────
    private fun load() {
        // Any exception from the steps below is caught and turned into an error message, and retry
        // can then start the load again.
        viewModelScope.launch {
            try {
                // profileId and favoriteIds are read from this snapshot for the whole load.
                val s = _state.value
                
                // Vérifier si c'est un profil enfant (contrôle parental)
                val profile = AppDatabase.getInstance(application).profileDao().getProfileById(s.profileId)
                // A profile row that is missing counts as not locked.
                val isLocked = profile?.isParentalLocked ?: false

                // 1. Catégories (avec filtre parental si nécessaire)
                var dbCats = repoLocal.getCategoriesOnce(s.profileId, "live")
                if (isLocked) {
                    // Matches substrings of the lowercased name, so names like "XXX HD" or "Adult
                    // Movies" are removed, as is any name that merely contains one of these words.
                    val forbidden = listOf("adult", "xxx", "adulte", "porn", "x-rated")
                    dbCats = dbCats.filter { cat ->
                        val name = cat.categoryName.lowercase()
                        forbidden.none { name.contains(it) }
                    }
                }
                val dbCatsMapped = dbCats.map { Category(it.categoryId, it.categoryName) }

                // 2. Construire la liste finale (Favoris + filtrés)
                val finalCats = mutableListOf<Category>()
                // favoriteIds is the collector's first emission (load starts from it). When present,
                // the favorites entry is first and so is selected by default.
                if (s.favoriteIds.isNotEmpty()) {
                    finalCats.add(Category(CAT_FAV, "❤️ Favoris"))
                }
                finalCats.addAll(dbCatsMapped)

                // 3. Sélectionner la première catégorie visible
                val firstCatId = finalCats.firstOrNull()?.categoryId ?: CAT_ALL

                // 4. Chaînes correspondantes
                val dbChannels = when {
                    // firstCatId is CAT_ALL only when there are no favourites and no categories
                    // survive the filter.
                    firstCatId == CAT_ALL -> repoLocal.getAllChannelsOnce(s.profileId)
                    // Favourites are picked from all of the profile's channels by streamId,
                    // whatever their category.
                    firstCatId == CAT_FAV -> repoLocal.getAllChannelsOnce(s.profileId).filter { s.favoriteIds.contains(it.streamId) }
                    else -> repoLocal.getChannelsByCategoryOnce(s.profileId, firstCatId)
                }

                // Conversion CachedChannel -> Channel
                val chs = dbChannels.map { ch ->
                    Channel(
                        streamId           = ch.streamId,
                        name               = ch.name ?: "",
                        streamIcon         = ch.streamIcon ?: "",
                        categoryId         = ch.categoryId ?: "",
                        rating             = ch.rating ?: "",
                        containerExtension = ch.containerExtension ?: "ts",
                        tvArchive          = ch.tvArchive
                    )
                }

                // Comes from the repository count, not from chs, so it does not depend on how many
                // channels the first category has.
                val total = repoLocal.countChannels(s.profileId)
                
                // 5. Comptes par catégorie pour l'UI
                val counts = repoLocal.getCategoryCounts(s.profileId).associate { it.categoryId to it.count }.toMutableMap()
                // The CAT_FAV count is added only when the favourites entry was added to the
                // category list.
                if (s.favoriteIds.isNotEmpty()) counts[CAT_FAV] = s.favoriteIds.size

                // Copies the current value rather than s, so favourites updated while loading are
                // kept. An empty channel list leaves selectedChannel null.
                _state.value = _state.value.copy(
                    isLoading          = false,
                    categories         = finalCats,
                    allChannels        = chs,
                    filteredChannels   = chs,
                    selectedCategoryId = firstCatId,
                    selectedChannel    = chs.firstOrNull(),
                    totalChannelsCount = total,
                    categoryCounts     = counts,
                    epgMap             = buildSimulatedEpg(chs)
                )
            } catch (e: Exception) {
                // Keeps whatever data the state already had and only ends loading and sets the
                // message.
                _state.value = _state.value.copy(
                    isLoading    = false,
                    error        = "Échec du chargement: ${e.message}"
                )
            }
        }
    }

    // ── Sélectionner une catégorie ──────────────
    fun selectCategory(categoryId: String) {
        viewModelScope.launch {
            val s = _state.value
            // Choosing the category that is already selected does nothing, which keeps the current
            // search results.
            if (s.selectedCategoryId == categoryId) return@launch

            val dbChannels = when {
                categoryId == CAT_ALL -> repoLocal.getAllChannelsOnce(s.profileId)
                categoryId == CAT_FAV -> repoLocal.getAllChannelsOnce(s.profileId).filter { s.favoriteIds.contains(it.streamId) }
                else -> repoLocal.getChannelsByCategoryOnce(s.profileId, categoryId)
            }

            val chs = dbChannels.map { ch ->
                Channel(
                    streamId           = ch.streamId,
                    name               = ch.name ?: "",
                    streamIcon         = ch.streamIcon ?: "",
                    categoryId         = ch.categoryId ?: "",
                    rating             = ch.rating ?: "",
                    containerExtension = ch.containerExtension ?: "ts",
                    tvArchive          = ch.tvArchive
                )
            }
            // Reapplies the stored query, so the filter carries over to the new category. The
            // selected channel is left unchanged.
            val filtered = applySearch(chs, s.searchQuery)
            val epg = buildSimulatedEpg(chs)
            _state.value = s.copy(
                selectedCategoryId = categoryId,
                allChannels        = chs,
                filteredChannels   = filtered,
                epgMap             = epg
            )
        }
    }

    // ── Sélectionner une chaîne ────────────────
    fun selectChannel(channel: Channel) {
        val s = _state.value
        // Choosing the channel that is already selected returns early, so it does not add another
        // view.
        if (s.selectedChannel?.streamId == channel.streamId) return

        _state.value = s.copy(selectedChannel = channel)

        // Incrémenter le compteur de vues (Local DB)
        viewModelScope.launch {
            // Records the view under the profile from the snapshot taken before the launch.
            repoLocal.incrementChannelWatchCount(s.profileId, channel.streamId)
        }
    }

    fun nextChannel() {
        val s    = _state.value
        val list = s.filteredChannels
        // The index is -1 when nothing is selected or the selection is not in the filtered list,
        // and then nothing happens. The list does not wrap: at index 2 of 3 there is no next
        // channel.
        val idx  = list.indexOfFirst { it.streamId == s.selectedChannel?.streamId }
        if (idx != -1 && idx < list.size - 1) selectChannel(list[idx + 1])
    }

    fun previousChannel() {
        val s    = _state.value
        val list = s.filteredChannels
        val idx  = list.indexOfFirst { it.streamId == s.selectedChannel?.streamId }
        // At index 0, or when the selection is missing (-1), nothing happens.
        if (idx > 0) selectChannel(list[idx - 1])
    }

    // ── Favoris ───────────────────────────────────────
    fun toggleFavorite(channelId: Int) {
        val s  = _state.value
        // Only channels in the loaded list can be toggled, and any other id is ignored.
        val ch = s.allChannels.firstOrNull { it.streamId == channelId } ?: return
        viewModelScope.launch {
            // The "channel_<id>" item id matches the parsing in initialize, so the favourites
            // collector maps the stored entry back to this streamId.
            repoLocal.toggleFavorite(
                FavoriteItem(
                    profileId = s.profileId,
                    itemId    = "channel_${channelId}",
                    title     = ch.name,
                    coverUrl  = ch.streamIcon,
                    streamUrl = ch.streamUrl(s.serverUrl, s.username, s.password),
                    type      = "channel"
                )
            )
        }
    }

    // ── Recherche ─────────
    fun search(query: String) {
        // Starts from allChannels rather than filteredChannels, so shortening a query, say from
        // "spo" to "sp", widens the results again.
        val s = _state.value
        // Filtrer depuis la liste complète de la catégorie sélectionnée
        val base = when (s.selectedCategoryId) {
            CAT_ALL -> s.allChannels
            CAT_FAV -> s.allChannels.filter { it.streamId in s.favoriteIds }
            else      -> s.allChannels.filter { it.categoryId == s.selectedCategoryId }
        }
        _state.value = s.copy(
            filteredChannels = applySearch(base, query),
            searchQuery      = query
        )
    }

    fun retry() {
        // Clears the error and marks the state as loading before load reads it again.
        _state.value = _state.value.copy(isLoading = true, error = null)
        load()
    }

    // ── Helpers ───────────────────────────────────────────────────
    private fun applySearch(channels: List<Channel>, q: String): List<Channel> {
        // A blank or whitespace-only query returns the list unchanged.
        if (q.isBlank()) return channels
        // Case-insensitive substring match on the channel name only.
        return channels.filter { it.name.contains(q, ignoreCase = true) }
    }

    // EPG factice : trois programmes successifs autour de l'heure actuelle
    private fun buildSimulatedEpg(channels: List<Channel>): Map<Int, List<EpgProgram>> {
        // Epoch seconds, so 1800 below is 30 minutes.
        val now = System.currentTimeMillis() / 1000
        val result = mutableMapOf<Int, List<EpgProgram>>()
        
        // Each channel gets three back-to-back slots: now minus 30 minutes to now plus 30, then 30
        // to 90 minutes ahead, then 90 to 150. Only the first slot takes the channel's archive
        // flag, set when tvArchive is 1.
        channels.forEach { ch ->
            val programs = listOf(
                com.ralvozo.iptvnovaplayertv.data.model.EpgProgram(
                    channelId = ch.streamId.toString(),
                    title = "Live: ${ch.name}",
                    startTime = now - 1800,
                    endTime = now + 1800,
                    hasArchive = ch.tvArchive == 1
                ),
                com.ralvozo.iptvnovaplayertv.data.model.EpgProgram(
                    channelId = ch.streamId.toString(),
                    title = "Émission suivante",
                    startTime = now + 1800,
                    endTime = now + 5400,
                    hasArchive = false
                ),
                com.ralvozo.iptvnovaplayertv.data.model.EpgProgram(
                    channelId = ch.streamId.toString(),
                    title = "Programme de nuit",
                    startTime = now + 5400,
                    endTime = now + 9000,
                    hasArchive = false
                )
            )
            // Keyed by streamId, so a repeated streamId keeps only the last channel's programmes.
            result[ch.streamId] = programs
        }
        return result
    }
}
