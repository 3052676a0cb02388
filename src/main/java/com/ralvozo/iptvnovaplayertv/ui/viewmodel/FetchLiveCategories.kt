/*
 * Returns the repository's live-category Result straight through, with no mapping, caching or
 * error handling.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import com.ralvozo.iptvnovaplayertv.data.model.Category
import com.ralvozo.iptvnovaplayertv.data.repository.IptvRepository

suspend fun fetchLiveCategories(repo: IptvRepository): Result<List<Category>> =
    repo.getLiveCategories()
