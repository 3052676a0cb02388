package com.ralvozo.iptvnovaplayertv.data.model

/** One programme of a channel's guide; times are epoch seconds. */
data class EpgProgram(
    val channelId: String,
    val title: String,
    val startTime: Long,
    val endTime: Long,
    val hasArchive: Boolean = false
)
