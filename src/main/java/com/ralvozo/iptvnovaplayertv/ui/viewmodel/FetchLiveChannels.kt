/*
 * Returns the repository's live-channel Result straight through, with no mapping, caching or error
 * handling.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import com.ralvozo.iptvnovaplayertv.data.model.Channel
import com.ralvozo.iptvnovaplayertv.data.repository.IptvRepository

suspend fun fetchLiveChannels(repo: IptvRepository): Result<List<Channel>> =
    repo.getLiveChannels()
