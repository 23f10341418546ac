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

    fun start(query: String) {
        // Replaces the whole state, dropping earlier items and error; postValue lets any thread
        // call this.
        _state.postValue(State(running = true, query = query))
    }

    fun finish(items: List<Item>) {
        // Reads the last applied value, so a start() still pending may be missed and the query
        // come out empty.
        val q = _state.value?.query ?: ""
        _state.postValue(State(running = false, query = q, items = items))
    }

    fun fail(error: String) {
        val q = _state.value?.query ?: ""
        _state.postValue(State(running = false, query = q, error = error))
    }

    fun clear() {
        _state.postValue(State())
    }
}
