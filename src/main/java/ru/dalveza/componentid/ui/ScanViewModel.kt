/*
 * Keeps a parts-identification questionnaire (photo, marking, package, pin count, sizes, leads,
 * notes) as LiveData and turns it into an IdentificationResponse shown through result. Data comes
 * in four ways: the setters, photo recognition through PackageRepository.recognize, search results
 * pushed by SearchResultBus, and history records read from LocalSearchStore. Every setter except
 * setLoading calls save, which copies the fields into the companion cache and, while a history
 * record is bound through currentSearchId, also into that record. init restores the cache first
 * and only then subscribes to the bus, and analyze and the bus observer both write result and
 * loading.
 */
package ru.dalveza.componentid.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.dalveza.componentid.data.IdentificationRepository
import ru.dalveza.componentid.data.LocalSearchStore
import ru.dalveza.componentid.data.PackageRepository
import ru.dalveza.componentid.data.SearchResultBus
import ru.dalveza.componentid.data.model.IdentificationResponse
import ru.dalveza.componentid.data.model.IdentificationResult
import ru.dalveza.componentid.data.model.PhotoView

class ScanViewModel(app: Application) : AndroidViewModel(app) {
    // Сохраняем состояние (переживает пересоздание VM)
    companion object {
        /**
         * Lives in the companion object, so it outlives each ScanViewModel instance for as long as
         * the process runs; it starts empty, which makes restore a no-op on first use.
         */
        var cache: Map<String, Any?> = mutableMapOf()
            private set

        /**
         * Stores a HashMap copy of m, so each save replaces the whole snapshot rather than merging
         * into the old one.
         */
        fun saveCache(m: Map<String, Any?>) { cache = HashMap(m) }
    }
    private val repository = IdentificationRepository()

    private val _photoUri = MutableLiveData<Uri?>(null)
    val photoUri: LiveData<Uri?> = _photoUri

    private val _photoView = MutableLiveData(PhotoView.TOP)
    val photoView: LiveData<PhotoView> = _photoView

    private val _packageNode = MutableLiveData("")
    val packageNode: LiveData<String> = _packageNode

    private val _packageType = MutableLiveData("")
    val packageType: LiveData<String> = _packageType

    /**
     * Null means the question is not answered yet, as distinct from true or false.
     */
    private val _hasLeads = MutableLiveData<Boolean?>(null)
    val hasLeads: LiveData<Boolean?> = _hasLeads
    /**
     * Null means unknown; recognizePhoto only fills this when it is still null, so a user's choice
     * is never overwritten.
     */
    private val _leadSides = MutableLiveData<Int?>(null)
    val leadSides: LiveData<Int?> = _leadSides

    private val _sizeL = MutableLiveData("")
    val sizeL: LiveData<String> = _sizeL
    private val _sizeW = MutableLiveData("")
    val sizeW: LiveData<String> = _sizeW

    private val _pinCount = MutableLiveData<Int?>(null)
    val pinCount: LiveData<Int?> = _pinCount

    private val _marking = MutableLiveData("")
    val marking: LiveData<String> = _marking

    private val _blockType = MutableLiveData("")
    val blockType: LiveData<String> = _blockType

    private val _notes = MutableLiveData("")
    val notes: LiveData<String> = _notes

    private val _result = MutableLiveData<IdentificationResponse?>(null)
    val result: LiveData<IdentificationResponse?> = _result

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    // активная запись локальной истории (анкета привязана к ней)
    private var currentSearchId: String? = null

    /** The bus observer, removed in onCleared; declared before init, which sets it. */
    private var busObserver: Observer<SearchResultBus.State>? = null

    /**
     * Properties declared below this block, such as _recognizing and _recognizeMsg, are not yet
     * initialised while init runs, so restore and observeSearchBus must not touch them.
     */
    init {
        restore()
        // If the bus already holds a state, LiveData delivers it to the new observer at once, so a
        // restored or pending result can be replaced immediately.
        observeSearchBus()
    }

    fun setPhoto(uri: Uri?) {
        // Unbinding comes first so that the save below does not write the new photo into a history
        // record loaded earlier.
        currentSearchId = null
        _photoUri.value = uri
        // новое фото = новый чип; сбрасываем прошлые данные анализа/анкеты
        _marking.value = ""; _pinCount.value = null; _packageType.value = ""
        // Sizes, leads, notes, block type, package node and view are kept; only what depends on
        // the chip in the photo is reset.
        _recognizeMsg.value = null
        _result.value = null
        save()
    }
    fun setPhotoView(v: PhotoView) { _photoView.value = v; save() }

    private val _recognizing = MutableLiveData(false)
    val recognizing: LiveData<Boolean> = _recognizing
    private val _recognizeMsg = MutableLiveData<String?>(null)
    val recognizeMsg: LiveData<String?> = _recognizeMsg

    /** Авто-распознавание с фото через PackageRepository.recognize. */
    fun recognizePhoto(context: Context) {
        val uri = _photoUri.value ?: return
        // A second tap while recognition is running is ignored instead of starting a parallel
        // request.
        if (_recognizing.value == true) return
        _recognizing.value = true; _recognizeMsg.value = null
        viewModelScope.launch {
            try {
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                // The flag must be reset here because return@launch skips the reset at the end of
                // the coroutine.
                if (bytes == null) { _recognizeMsg.value = "Не удалось прочитать фото"; _recognizing.value = false; return@launch }
                val repo = PackageRepository(context)
                repo.recognize(bytes).onSuccess { r ->
                    val allMarks = (r.markings + r.otherLines).distinct().ifEmpty { listOfNotNull(r.marking) }
                    // An empty recognition leaves the existing marking untouched.
                    if (allMarks.isNotEmpty()) _marking.value = allMarks.joinToString(", ")
                    // Unlike the package type, a recognised pin count always replaces the current
                    // one.
                    r.pinCount?.let { _pinCount.value = it }
                    // корпус и стороны выводов заполняем только если поле пустое
                    r.packageGuess?.let { if (_packageType.value.isNullOrBlank()) _packageType.value = it }
                    // Any leadSides value other than these two strings leaves the field as it is.
                    when (r.leadSides) {
                        "2sides" -> if (_leadSides.value == null) _leadSides.value = 2
                        "4sides" -> if (_leadSides.value == null) _leadSides.value = 4
                    }
                    val formTxt = when (r.form) { "square" -> "квадратный"; "rectangular" -> "прямоугольный"; else -> "не определена" }
                    // Recognised values are assigned without save, so they reach the cache only
                    // with the next setter call.
                    _recognizeMsg.value = "✅ РАСПОЗНАНО (проверьте)\n" +
                        "• Маркировки: ${allMarks.joinToString(", ").ifEmpty { "не видно" }}\n" +
                        "• Форма: $formTxt\n" +
                        "• Корпус: ${r.packageGuess ?: "?"}\n" +
                        "• Ног: ${r.pinCount ?: "не сосчитаны"}\n" +
                        "→ Открыта анкета. Проверьте поля и жмите «Анализ»."
                }.onFailure { e -> _recognizeMsg.value = "❌ Распознавание не удалось: ${e.message}" }
            } catch (e: Exception) {
                // Exceptions from opening or reading the stream, or thrown outside the Result, end
                // here; the flag is still cleared below.
                _recognizeMsg.value = "Ошибка: ${e.message}"
            }
            _recognizing.value = false
        }
    }
    /**
     * Each form setter writes the field and then snapshots the whole form through save.
     */
    fun setPackageNode(v: String) { _packageNode.value = v; save() }
    fun setPackageType(v: String) { _packageType.value = v; save() }
    fun setHasLeads(v: Boolean?) { _hasLeads.value = v; save() }
    fun setLeadSides(v: Int?) { _leadSides.value = v; save() }
    fun setSizeL(v: String) { _sizeL.value = v; save() }
    fun setSizeW(v: String) { _sizeW.value = v; save() }
    fun setPinCount(v: Int?) { _pinCount.value = v; save() }
    fun setMarking(v: String) { _marking.value = v; save() }
    fun setBlockType(v: String) { _blockType.value = v; save() }
    fun setNotes(v: String) { _notes.value = v; save() }
    /**
     * Loading is transient and is deliberately kept out of the cache.
     */
    fun setLoading(v: Boolean) { _loading.value = v }

    fun clearResults() { _result.value = null; SearchResultBus.clear() }

    /** Слушаем результаты поиска из SearchResultBus и показываем найденное. */
    fun observeSearchBus() {
        // observeForever is not tied to any lifecycle, so the observer is kept in busObserver and
        // removed in onCleared.
        SearchResultBus.state.observeForever(Observer<SearchResultBus.State> { st ->
            if (st.running) { _loading.value = true; return@Observer }
            // Any non-running state ends loading, even one that carries an error and leaves result
            // unchanged.
            _loading.value = false
            // A finished search with a query but no items still publishes an empty response, which
            // sets requiresPhoto to true.
            if (st.error == null && (st.items.isNotEmpty() || st.query.isNotBlank())) {
                // Each bus item gets a fixed confidence of 0.9; for example, an empty function and
                // manufacturer "TI" give " TI", trimmed to "TI".
                val mapped = st.items.map {
                    IdentificationResult(
                        name = it.name,
                        description = (it.function + " " + it.manufacturer).trim(),
                        confidence = 0.9,
                        packageType = it.packageName,
                        source = "search",
                    )
                }
                // An error, or an idle state with no items and a blank query, leaves the previous
                // result in place.
                _result.value = IdentificationResponse(results = mapped, followUpQuestions = emptyList(), requiresPhoto = mapped.isEmpty())
            }
        }.also { busObserver = it })
    }

    override fun onCleared() { busObserver?.let { SearchResultBus.state.removeObserver(it) } }

    fun analyze(context: Context) {
        // A running bus search also sets loading, so analyze is refused while one is in progress.
        if (_loading.value == true) return
        _loading.value = true
        val m = _marking.value?.takeIf { it.isNotBlank() }
        val pt = _packageType.value?.takeIf { it.isNotBlank() }
        val pc = _pinCount.value
        val pn = _packageNode.value?.takeIf { it.isNotBlank() }
        val leads = _hasLeads.value
        val lenM = _sizeL.value?.toDoubleOrNull()
        val widM = _sizeW.value?.toDoubleOrNull()
        viewModelScope.launch {
            // The lookup starts only after a fixed 600 ms pause.
            delay(600)
            val repo = PackageRepository(context)
            repo.identify(m, pt, pc, pn, leads, lenM, widM)
                .onSuccess { res ->
                    val mapped = res.map { r -> IdentificationResult(name = r.marking ?: "?", description = r.notes ?: "", confidence = 0.7, packageType = r.packageGuess ?: "", source = "db") }
                    _result.value = IdentificationResponse(mapped, emptyList(), mapped.isEmpty())
                }
                .onFailure { _result.value = IdentificationResponse(emptyList(), emptyList(), true) }
            // Reached after both branches, so loading is always cleared when the lookup ends.
            _loading.value = false
        }
    }


    fun askCommunity() {}

    // --- сохранение состояния ---
    private fun save() {
        // Keys must match those read in restore; the Uri is stored as a string and the view as its
        // enum name.
        saveCache(mapOf(
            "marking" to _marking.value,
            "packageType" to _packageType.value,
            "pinCount" to _pinCount.value,
            "sizeL" to _sizeL.value,
            "sizeW" to _sizeW.value,
            "packageNode" to _packageNode.value,
            "hasLeads" to _hasLeads.value,
            "leadSides" to _leadSides.value,
            "blockType" to _blockType.value,
            "notes" to _notes.value,
            "photoUri" to _photoUri.value?.toString(),
            "photoView" to _photoView.value?.name,
        ))
        // пишем изменения анкеты и в локальную историю (если привязаны к записи)
        currentSearchId?.let { sid ->
            LocalSearchStore.updateForm(
                getApplication(), sid,
                marking = _marking.value ?: "",
                packageType = _packageType.value ?: "",
                pinCount = _pinCount.value,
                sizeL = _sizeL.value ?: "",
                sizeW = _sizeW.value ?: "",
                blockType = _blockType.value ?: "",
                notes = _notes.value ?: "",
                photoUri = _photoUri.value?.toString() ?: "",
            )
        }
    }

    /**
     * A value with the wrong type falls back to "" or null through as?, and an unknown view name
     * is swallowed by runCatching, so photoView keeps TOP.
     */
    private fun restore() {
        val m = cache
        if (m.isEmpty()) return
        _marking.value = m["marking"] as? String ?: ""
        _packageType.value = m["packageType"] as? String ?: ""
        _pinCount.value = m["pinCount"] as? Int
        _sizeL.value = m["sizeL"] as? String ?: ""
        _sizeW.value = m["sizeW"] as? String ?: ""
        _packageNode.value = m["packageNode"] as? String ?: ""
        _hasLeads.value = m["hasLeads"] as? Boolean
        _leadSides.value = m["leadSides"] as? Int
        _blockType.value = m["blockType"] as? String ?: ""
        _notes.value = m["notes"] as? String ?: ""
        (m["photoUri"] as? String)?.let { _photoUri.value = Uri.parse(it) }
        (m["photoView"] as? String)?.let { runCatching { _photoView.value = PhotoView.valueOf(it) } }
    }

    /** Помечает, к какой записи истории привязана текущая анкета. */
    fun setCurrentSearchId(id: String) { currentSearchId = id }

    /** Подставить последний поиск, если анкета пуста. */
    fun restoreLast(context: Context) {
        // нет фото и маркировки — берём последний поиск из истории
        if (_photoUri.value != null || !_marking.value.isNullOrBlank()) return
        // With no history, last returns null and the form stays empty.
        LocalSearchStore.last(context)?.let { loadFromStore(context, it.id) }
    }

    /** Открыть поиск из истории: подставить анкету + результаты. */
    fun loadFromStore(context: Context, id: String) {
        // An unknown id changes nothing, and any record already bound stays bound.
        val rec = LocalSearchStore.get(context, id) ?: return
        // Binding here makes every later save also update this record.
        currentSearchId = rec.id
        // Package node, leads, lead sides and view are not stored in the record, so they keep
        // their current values; nothing is saved to the cache until the next setter call.
        _marking.value = rec.marking
        _packageType.value = rec.packageType
        _pinCount.value = rec.pinCount
        _sizeL.value = rec.sizeL
        _sizeW.value = rec.sizeW
        _blockType.value = rec.blockType
        _notes.value = rec.notes
        // A blank stored Uri clears the photo instead of parsing an empty string.
        _photoUri.value = rec.photoUri.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
        val mapped = LocalSearchStore.results(rec)
        // A record with no stored results shows nothing instead of an empty response with
        // requiresPhoto set.
        _result.value = if (mapped.isNotEmpty()) IdentificationResponse(mapped, emptyList(), false) else null
        // Loading is cleared even if a bus search was still marked as running.
        _loading.value = false
    }
}
