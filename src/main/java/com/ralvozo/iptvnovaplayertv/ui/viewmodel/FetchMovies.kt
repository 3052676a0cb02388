/*
 * Returns the repository's movie-list Result straight through, with no mapping, caching or error
 * handling.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.data.repository.IptvRepository

suspend fun fetchMovies(repo: IptvRepository): Result<List<Movie>> =
    repo.getMovies()
