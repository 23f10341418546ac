/*
 * Keeps a history of component identification searches in private SharedPreferences as one
 * Gson-serialized JSON array, newest first and capped at 100 entries. A search is first recorded
 * by savePending with status "pending", which returns a random UUID. Later, updateForm may rewrite
 * its inputs, and complete attaches the serialized results and sets status to "done" or "error".
 * Every mutation reads the whole list, changes it and writes it back inside the same lock, so
 * concurrent callers do not lose each other's edits. The id of the latest pending save is kept
 * under a separate key for lastId.
 */
package ru.dalveza.componentid.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID
import ru.dalveza.componentid.data.model.IdentificationResult

/**
 * Полностью локальное хранилище поисков в SharedPreferences.
 *
 * Хранятся последние [MAX] записей (новые — в начале списка),
 * доступ на запись синхронизирован через [lock].
 */
object LocalSearchStore {

    private const val PREFS = "chipid_searches"
    private const val KEY_LIST = "list"
    private const val KEY_LAST = "last_id"
    private const val MAX = 100

    private val gson = Gson()
    private val lock = Any()

    private fun prefs(c: Context) =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun list(context: Context): List<LocalSearch> = synchronized(lock) {
        // A missing key means nothing was saved yet, and JSON that fails to parse is also treated
        // as an empty history instead of throwing.
        val raw = prefs(context).getString(KEY_LIST, null) ?: return emptyList()
        runCatching {
            val type = object : TypeToken<List<LocalSearch>>() {}.type
            gson.fromJson<List<LocalSearch>>(raw, type) ?: emptyList()
        }.getOrElse { emptyList() }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following list() in the same process already sees the new array.
     */
    private fun write(context: Context, items: List<LocalSearch>) =
        prefs(context).edit().putString(KEY_LIST, gson.toJson(items)).apply()

    /**
     * Немедленно сохранить запрос в состоянии «pending».
     * Возвращает id для последующего [complete].
     */
    fun savePending(
        context: Context,
        marking: String,
        packageType: String,
        pinCount: Int?,
        sizeL: String,
        sizeW: String,
        blockType: String,
        notes: String,
        photoUri: String
    ): String = synchronized(lock) {
        val id = UUID.randomUUID().toString()
        val rec = LocalSearch(
            id = id,
            createdAt = System.currentTimeMillis(),
            marking = marking,
            packageType = packageType,
            pinCount = pinCount,
            sizeL = sizeL,
            sizeW = sizeW,
            blockType = blockType,
            notes = notes,
            photoUri = photoUri,
            status = "pending"
        )
        // The new record goes first, and take(MAX) trims the tail, so with 100 stored entries the
        // oldest one is dropped.
        write(context, (listOf(rec) + list(context)).take(MAX))
        // This key is stored apart from the list, and delete never clears it, so lastId can name a
        // record that get no longer finds.
        prefs(context).edit().putString(KEY_LAST, id).apply()
        id
    }

    /**
     * Обновить исходный ввод сохранённой записи.
     */
    fun updateForm(
        context: Context,
        id: String,
        marking: String,
        packageType: String,
        pinCount: Int?,
        sizeL: String,
        sizeW: String,
        blockType: String,
        notes: String,
        photoUri: String
    ) = synchronized(lock) {
        val items = list(context).toMutableList()
        val idx = items.indexOfFirst { it.id == id }
        // An unknown id is ignored without writing anything.
        if (idx < 0) return@synchronized
        items[idx] = items[idx].copy(
            marking = marking, packageType = packageType, pinCount = pinCount,
            sizeL = sizeL, sizeW = sizeW, blockType = blockType,
            notes = notes, photoUri = photoUri
        )
        write(context, items)
    }

    /** Дописать результаты (или ошибку) в уже сохранённый поиск. */
    fun complete(
        context: Context, id: String,
        results: List<IdentificationResult>, error: String? = null
    ) = synchronized(lock) {
        val items = list(context).toMutableList()
        val idx = items.indexOfFirst { it.id == id }
        if (idx < 0) return@synchronized
        // Any non-null error marks the search as failed even when results are non-empty, and the
        // results are stored either way.
        val status = if (error != null) "error" else "done"
        items[idx] = items[idx].copy(
            resultsJson = gson.toJson(results),
            resultCount = results.size,
            status = status,
            error = error
        )
        write(context, items)
    }

    fun get(context: Context, id: String): LocalSearch? =
        list(context).firstOrNull { it.id == id }

    /**
     * Returns the newest entry in the list, which may differ from the record that lastId names.
     */
    fun last(context: Context): LocalSearch? = list(context).firstOrNull()

    fun lastId(context: Context): String? =
        prefs(context).getString(KEY_LAST, null)

    fun results(rec: LocalSearch): List<IdentificationResult> {
        // Blank or unparsable stored results both produce an empty list.
        if (rec.resultsJson.isBlank()) return emptyList()
        return runCatching {
            val type = object : TypeToken<List<IdentificationResult>>() {}.type
            gson.fromJson<List<IdentificationResult>>(rec.resultsJson, type) ?: emptyList()
        }.getOrElse { emptyList() }
    }

    fun delete(context: Context, id: String) = synchronized(lock) {
        write(context, list(context).filterNot { it.id == id })
    }

    fun clear(context: Context) = synchronized(lock) {
        write(context, emptyList())
        // Removing the last-id key as well makes lastId return null after clearing.
        prefs(context).edit().remove(KEY_LAST).apply()
    }
}
