/*
 * Wraps the API service created for the server URL, passing the stored username and password on
 * every call and turning each response, or any thrown error, into a Result. It also builds direct
 * playback URLs for live, movie and series streams by putting those same credentials into the
 * path. Each instance is tied to one account and never changes after construction.
 */
package com.ralvozo.iptvnovaplayertv.data.repository

import com.ralvozo.iptvnovaplayertv.data.model.Category
import com.ralvozo.iptvnovaplayertv.data.model.Channel
import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.data.model.Series
import com.ralvozo.iptvnovaplayertv.data.model.SeriesInfoResponse
import com.ralvozo.iptvnovaplayertv.data.model.VodInfoResponse
import com.ralvozo.iptvnovaplayertv.data.remote.AccountInfoResponse
import com.ralvozo.iptvnovaplayertv.data.remote.ApiClient
import com.ralvozo.iptvnovaplayertv.data.remote.UserInfo
import com.ralvozo.iptvnovaplayertv.data.remote.XtreamApiService

class IptvRepository(
    private val serverUrl: String,
    private val username: String,
    private val password: String
) {
    private val api: XtreamApiService = ApiClient.getService(serverUrl)

    suspend fun getAccountInfo(): Result<UserInfo> = runCatching {
        val response: AccountInfoResponse = api.getAccountInfo(username, password)
        // A response without userInfo becomes a failed Result instead of a success holding null.
        response.userInfo ?: throw Exception("Données utilisateur introuvables")
    }

    suspend fun getLiveCategories(): Result<List<Category>> = runCatching {
        api.getLiveCategories(username, password)
    }

    /**
     * The default null categoryId is forwarded unchanged, and the getMovies and getSeries calls
     * below do the same.
     */
    suspend fun getLiveChannels(categoryId: String? = null): Result<List<Channel>> = runCatching {
        api.getLiveStreams(username, password, categoryId = categoryId)
    }

    suspend fun getMovieCategories(): Result<List<Category>> = runCatching {
        api.getVodCategories(username, password)
    }

    suspend fun getMovies(categoryId: String? = null): Result<List<Movie>> = runCatching {
        api.getVodStreams(username, password, categoryId = categoryId)
    }

    suspend fun getSeriesCategories(): Result<List<Category>> = runCatching {
        api.getSeriesCategories(username, password)
    }

    suspend fun getSeries(categoryId: String? = null): Result<List<Series>> = runCatching {
        api.getSeries(username, password, categoryId = categoryId)
    }

    suspend fun getSeriesInfo(seriesId: Int): Result<SeriesInfoResponse> = runCatching {
        api.getSeriesInfo(username, password, seriesId = seriesId)
    }

    suspend fun getVodInfo(vodId: Int): Result<VodInfoResponse> = runCatching {
        api.getVodInfo(username, password, vodId = vodId)
    }

    /**
     * Live URLs always end in .ts, with the username and password as path segments.
     */
    fun channelStreamUrl(streamId: Int): String =
        "$serverUrl/live/$username/$password/$streamId.ts"

    fun movieStreamUrl(streamId: Int, ext: String?): String {
        // A null or blank ext falls back to mp4. For example, (12, null) gives
        // serverUrl/movie/username/password/12.mp4, while (12, "mkv") keeps mkv.
        val suffix = ext.takeIf { !it.isNullOrBlank() } ?: "mp4"
        return "$serverUrl/movie/$username/$password/$streamId.$suffix"
    }

    fun seriesStreamUrl(streamId: String, ext: String?): String {
        // The series fallback is mkv, and streamId is a String here, unlike the Int ids used for
        // live and movie URLs.
        val suffix = ext.takeIf { !it.isNullOrBlank() } ?: "mkv"
        return "$serverUrl/series/$username/$password/$streamId.$suffix"
    }
}
