package ru.dalveza.componentid.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Простейшая шина состояния для отображения прогресса веб-поиска и его результатов.
 */
object SearchResultBus {

    /** Один веб-результат. */
    data class Item(
        val name: String,
        val packageName: String = "",
        val function: String = "",
        val manufacturer: String = "",
        val marking: String = ""
    )

    /** Полное состояние веб-поиска. */
    data class State(
        val running: Boolean = false,
        val query: String = "",
        val items: List<Item> = emptyList(),
        val error: String? = null
    )

    private val _state = MutableLiveData(State())
    val state: LiveData<State> = _state

    /** The query of the last start(), read by finish() and fail() even before its post is applied. */
    @Volatile private var query = ""

    fun start(query: String) {
        // Replaces the whole state, dropping earlier items and error; postValue lets any thread
        // call this.
        this.query = query
        _state.postValue(State(running = true, query = query))
    }

    fun finish(items: List<Item>) {
        _state.postValue(State(running = false, query = query, items = items))
    }

    fun fail(error: String) {
        _state.postValue(State(running = false, query = query, error = error))
    }

    fun clear() {
        query = ""
        _state.postValue(State())
    }
}
