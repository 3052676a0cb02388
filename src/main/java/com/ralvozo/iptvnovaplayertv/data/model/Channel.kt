package com.ralvozo.iptvnovaplayertv.data.model

import com.google.gson.annotations.SerializedName

/** A live channel as listed by get_live_streams. */
data class Channel(
    @SerializedName("stream_id") val streamId: Int = 0,
    val name: String = "",
    @SerializedName("stream_icon") val streamIcon: String = "",
    @SerializedName("category_id") val categoryId: String = "",
    val rating: String = "",
    @SerializedName("container_extension") val containerExtension: String = "ts",
    @SerializedName("tv_archive") val tvArchive: Int = 0
) {
    fun streamUrl(server: String, user: String, pass: String): String =
        "$server/live/$user/$pass/$streamId.ts"
}
