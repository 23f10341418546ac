/*
 * Keeps the package catalog's filter state (text query, leads, minimum pins) and exposes the list,
 * one selected package's detail, a loading flag and an error message as LiveData. Every list load
 * runs in viewModelScope, reads the current filters, and calls the repository. The result goes
 * into packages on success or into error on failure. A list load starts at construction and again
 * after any filter or baseUrl change. load and loadNl share one job slot, so whichever starts last
 * is the one that fills packages.
 */
package ru.dalveza.componentid.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.dalveza.componentid.data.PackageRepository
import ru.dalveza.componentid.data.model.PackageDetail
import ru.dalveza.componentid.data.model.PackageInfo

/** Каталог корпусов микросхем с сервера. */
class PackageCatalogViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = PackageRepository(app)

    private val _packages = MutableLiveData<List<PackageInfo>>(emptyList())
    val packages: LiveData<List<PackageInfo>> = _packages

    private val _detail = MutableLiveData<PackageDetail?>(null)
    val detail: LiveData<PackageDetail?> = _detail

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading
    private val _error = MutableLiveData<String?>(null)
    val error: LiveData<String?> = _error

    private val _query = MutableLiveData("")
    val query: LiveData<String> = _query
    private val _leads = MutableLiveData("")
    val leads: LiveData<String> = _leads
    private val _pinsMin = MutableLiveData(0)
    val pinsMin: LiveData<Int> = _pinsMin

    /** The running list and detail loads; a newer one cancels the older. */
    private var loadJob: Job? = null
    private var detailJob: Job? = null

    /**
     * The first load runs with the initial filters: an empty query, empty leads and a minimum of 0
     * pins.
     */
    init { load() }

    var baseUrl: String
        get() = repo.baseUrl
        set(v) { repo.baseUrl = v; load() }

    fun getDeviceId(): String = repo.deviceId
    fun getDeviceToken(): String? = repo.deviceToken

    suspend fun ensureRegistered(): Boolean = repo.ensureRegistered()

    fun loadDetail(id: Int) {
        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            // Clearing the old detail first keeps a previous package from showing while the new
            // one loads; on failure detail stays null and only error is set.
            _detail.value = null
            repo.detail(id).onSuccess { _detail.value = it }
                .onFailure { _error.value = it.message }
        }
    }

    /**
     * Each setter stores the value and then reloads. A new load cancels the one still running, so
     * the latest load sets packages.
     */
    fun setQuery(q: String) { _query.value = q; load() }
    fun setLeads(v: String) { _leads.value = v; load() }
    fun setPinsMin(v: Int) { _pinsMin.value = v; load() }

    fun load() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true
            _error.value = null
            // Clearing the list up front keeps results from older filters from showing next to a
            // new loading state or error.
            _packages.value = emptyList()
            val q = _query.value.orEmpty()
            val leads = _leads.value.orEmpty()
            // A null filter value falls back to the same default the field starts with; the list
            // is requested with a limit of 200.
            val pins = _pinsMin.value ?: 0
            val result = repo.list(q, leads, pins, 200)
            _loading.value = false
            result.onSuccess { _packages.value = it }
                .onFailure { _error.value = it.message }
        }
    }

    /** Поиск корпусов по свободному текстовому запросу. */
    fun loadNl(query: String) {
        // This uses the same slot as load, so changing a filter cancels a running free-text search
        // and the reverse; the stored filters are ignored here.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true
            _error.value = null
            _packages.value = emptyList()
            val result = repo.searchNl(query)
            _loading.value = false
            result.onSuccess { _packages.value = it }
                .onFailure { _error.value = it.message }
        }
    }
}
