package com.ralvozo.iptvnovaplayertv.data.model

import com.google.gson.annotations.SerializedName

/** Answer of get_series_info: episodes are keyed by season number ("1", "2", ...). */
data class SeriesInfoResponse(
    val info: SeriesInfo? = null,
    val seasons: List<Season> = emptyList(),
    val episodes: Map<String, List<Episode>> = emptyMap()
)

data class SeriesInfo(
    val name: String? = null,
    val cover: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val rating: String? = null
)

data class Season(
    @SerializedName("season_number") val seasonNumber: Int = 0,
    val name: String? = null,
    val cover: String? = null
)

data class Episode(
    val id: String = "",
    @SerializedName("episode_num") val episodeNum: Int = 0,
    val title: String = "",
    @SerializedName("container_extension") val containerExtension: String? = null,
    val season: Int = 0,
    val info: EpisodeInfo? = null
)

data class EpisodeInfo(
    @SerializedName("duration_secs") val durationSecs: Int = 0,
    val duration: String? = null,
    val plot: String? = null,
    @SerializedName("movie_image") val movieImage: String? = null
)
