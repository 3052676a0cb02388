/*
 * Turns a flow of raw cache payloads into a flow of ProcessedCache. Nothing runs until collect is
 * called; each call then collects the source through a new ProcessedCacheCollector, which is given
 * the downstream collector, the view model, the profile id and the account credentials.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import com.ralvozo.iptvnovaplayertv.ui.viewmodel.HomeViewModel.CachePayload
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.HomeViewModel.ProcessedCache

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow transformant les données brutes (CachePayload) en données prêtes pour l'UI.
 */
class ProcessedCacheFlow(
    val source: Flow<CachePayload>,
    val viewModel: HomeViewModel,
    val profileId: Long,
    val serverUrl: String,
    val username: String,
    val password: String
) : Flow<ProcessedCache> {
    override suspend fun collect(collector: FlowCollector<ProcessedCache>) {
        // Each collect call starts its own collection of the source and builds a fresh
        // ProcessedCacheCollector, so separate collectors share only the constructor values.
        source.collect(ProcessedCacheCollector(collector, viewModel, profileId, serverUrl, username, password))
    }
}
