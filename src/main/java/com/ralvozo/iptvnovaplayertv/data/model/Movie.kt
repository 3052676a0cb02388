package com.ralvozo.iptvnovaplayertv.data.model

import com.google.gson.annotations.SerializedName

/** A movie as listed by get_vod_streams. */
data class Movie(
    @SerializedName("stream_id") val streamId: Int = 0,
    val name: String = "",
    @SerializedName("stream_icon") val streamIcon: String = "",
    @SerializedName("category_id") val categoryId: String = "",
    val rating: String = "",
    @SerializedName("container_extension") val containerExtension: String? = null,
    val added: String? = null
)
