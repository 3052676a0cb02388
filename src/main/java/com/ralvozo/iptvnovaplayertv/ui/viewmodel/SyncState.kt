/*
 * Progress snapshot of one profile's sync, carrying item counts and account details collected
 * along the way; done and error show how the run ended.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

/** Estado de sincronización de la app */
data class SyncState(
    val isActive      : Boolean = false,
    val profileId     : Long    = 0L,
    val step          : String  = "",
    val current       : Int     = 0,
    val total         : Int     = 0,
    val channelsCount : Int     = 0,
    val moviesCount   : Int     = 0,
    val seriesCount   : Int     = 0,
    val expiryDate    : String? = null,
    val accountStatus : String? = null,
    val error         : String? = null,
    val done          : Boolean = false
) {
    /**
     * Zero while total is 0, avoiding division by zero; 3 of 8 gives 0.375, and progressPct
     * truncates that to 37.
     */
    val progress    : Float get() = if (total > 0) current.toFloat() / total else 0f
    val progressPct : Int   get() = (progress * 100).toInt()
}
