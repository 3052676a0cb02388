package com.ralvozo.iptvnovaplayertv.data.model

import com.google.gson.annotations.SerializedName

/** A series as listed by get_series. */
data class Series(
    @SerializedName("series_id") val seriesId: Int = 0,
    val name: String = "",
    val cover: String = "",
    @SerializedName("category_id") val categoryId: String = "",
    val plot: String = "",
    val genre: String = "",
    val rating: String = "",
    @SerializedName("last_modified") val lastModified: String? = null
)
