/*
 * Wraps the four cached entity lists into a HomeViewModel.CachePayload, passing them through
 * unchanged and in the same order, so they travel together as one value.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedCategory
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedChannel
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedMovie
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedSeries

internal fun buildCachePayload(
    chs: List<CachedChannel>,
    mvs: List<CachedMovie>,
    srs: List<CachedSeries>,
    allCats: List<CachedCategory>
) = HomeViewModel.CachePayload(chs, mvs, srs, allCats)
