/*
 * Collects a Boolean "near the end of the feed" flow and starts loading the next page through
 * loadGifs, passing false as its final argument. Every piece of state it reads or passes along is
 * held in shared state objects owned by the caller, including the page counter, list, flags, job
 * and queries.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import ru.privelor.app.data.AuraApi

/**
 * Триггер дозагрузки по «скоро дно» ленты.
 */
internal class GifLoadTrigger<T>(
    private val hasNextState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val loadJobState: MutableState<Job>,
    private val errorState: MutableState<String?>,
    private val gifsState: MutableState<List<AuraApi.GifItem>>,
    private val pageState: MutableIntState,
    private val queryState: MutableState<String>,
    private val categoryQueryState: State<String?>,
) : FlowCollector<Boolean> {
    /** Дозагрузка по `nearEnd`. */
    override suspend fun emit(value: Boolean) {
        val nearEnd = value
        // A true emission is ignored when there is no next page or when either loading flag is
        // set. For example, emissions of true, true while loadingMoreState is true start nothing,
        // and a false emission never loads.
        if (nearEnd && hasNextState.value && !loadingState.value && !loadingMoreState.value) {
            loadGifs(
                scope,
                loadJobState,
                loadingState,
                errorState,
                gifsState,
                pageState,
                hasNextState,
                loadingMoreState,
                queryState,
                categoryQueryState,
                false,
            )
        }
    }
}
