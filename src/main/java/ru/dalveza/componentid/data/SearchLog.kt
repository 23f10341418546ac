/*
 * Keeps the most recent search lines in memory and publishes them, joined by newlines, through
 * LiveData. Every access locks on the line deque.
 */
package ru.dalveza.componentid.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlin.collections.ArrayDeque

/** Журнал поисков: хранит последние MAX строк и публикует их в LiveData. */
object SearchLog {
    private const val MAX = 200
    private val lines = ArrayDeque<String>()

    private val _log = MutableLiveData("")
    val log: LiveData<String> = _log

    fun add(line: String) {
        synchronized(lines) {
            lines.addLast(line)
            // Removes the oldest lines so that at most MAX remain; the 201st add drops the first
            // line.
            while (lines.size > MAX) lines.removeFirst()
            // postValue lets add be called from any thread, not only the main thread.
            _log.postValue(lines.joinToString("\n"))
        }
    }

    fun clear() {
        synchronized(lines) {
            lines.clear()
            _log.postValue("")
        }
    }

    fun text(): String = synchronized(lines) { lines.joinToString("\n") }
}
