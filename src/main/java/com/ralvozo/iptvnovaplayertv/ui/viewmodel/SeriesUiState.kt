/*
 * Immutable snapshot of the series screen, replaced through copy by SeriesViewModel; isLoading
 * marks a full list reload and isLoadingNext marks appending one more page.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import com.ralvozo.iptvnovaplayertv.data.model.Category
import com.ralvozo.iptvnovaplayertv.data.model.Series

data class SeriesUiState(
    val isLoading      : Boolean                = false,
    val isLoadingNext  : Boolean                = false,   // paginación
    val error          : String?                = null,
    val categories     : List<Category>         = emptyList(),
    val series         : List<Series>           = emptyList(),
    val filteredSeries : List<Series>           = emptyList(),
    val selectedCategoryId: String?             = null,
    val searchQuery    : String                 = "",
    val totalSeriesCount   : Int                = 0,
    val categoryCounts : Map<String, Int>       = emptyMap(),
    val profileId      : Long                   = 0L
)
