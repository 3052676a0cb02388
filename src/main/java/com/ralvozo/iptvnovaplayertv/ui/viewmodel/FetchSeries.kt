/*
 * Returns the repository's series-list Result straight through, with no mapping, caching or error
 * handling.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import com.ralvozo.iptvnovaplayertv.data.model.Series
import com.ralvozo.iptvnovaplayertv.data.repository.IptvRepository

suspend fun fetchSeries(repo: IptvRepository): Result<List<Series>> =
    repo.getSeries()
