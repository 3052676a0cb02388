package com.ralvozo.iptvnovaplayertv.data.remote

import com.ralvozo.iptvnovaplayertv.data.model.Category
import com.ralvozo.iptvnovaplayertv.data.model.Channel
import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.data.model.Series
import com.ralvozo.iptvnovaplayertv.data.model.SeriesInfoResponse
import com.ralvozo.iptvnovaplayertv.data.model.VodInfoResponse
import retrofit2.http.GET
import retrofit2.http.Query

/** Xtream Codes player API; a null categoryId lists every category. */
interface XtreamApiService {

    @GET("player_api.php")
    suspend fun getAccountInfo(
        @Query("username") username: String,
        @Query("password") password: String
    ): AccountInfoResponse

    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): List<Category>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): List<Category>

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): List<Category>

    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null
    ): List<Channel>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null
    ): List<Movie>

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null
    ): List<Series>

    @GET("player_api.php?action=get_vod_info")
    suspend fun getVodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") vodId: Int
    ): VodInfoResponse

    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: Int
    ): SeriesInfoResponse
}
