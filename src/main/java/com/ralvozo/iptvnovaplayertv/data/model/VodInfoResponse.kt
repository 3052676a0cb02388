package com.ralvozo.iptvnovaplayertv.data.model

import com.google.gson.annotations.SerializedName

/** Answer of get_vod_info. */
data class VodInfoResponse(
    val info: VodInfo? = null,
    @SerializedName("movie_data") val movieData: MovieData? = null
)

data class VodInfo(
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    @SerializedName("releasedate") val releaseDate: String? = null,
    val duration: String? = null,
    @SerializedName("duration_secs") val durationSecs: Int = 0,
    val rating: String? = null,
    @SerializedName("movie_image") val movieImage: String? = null
)

data class MovieData(
    @SerializedName("stream_id") val streamId: Int = 0,
    val name: String = "",
    @SerializedName("container_extension") val containerExtension: String? = null
)
