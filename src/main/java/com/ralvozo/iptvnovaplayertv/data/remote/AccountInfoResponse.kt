package com.ralvozo.iptvnovaplayertv.data.remote

import com.google.gson.annotations.SerializedName

/** Answer of player_api.php without action; wrong credentials give user_info with auth 0. */
data class AccountInfoResponse(
    @SerializedName("user_info") val userInfo: UserInfo? = null
)

data class UserInfo(
    val username: String? = null,
    val auth: Int = 0,
    val status: String? = null,
    @SerializedName("exp_date") val expiryDate: String? = null,
    @SerializedName("max_connections") val maxConnections: String? = null
)
