/*
 * Runs a free-text package search on the IO dispatcher and maps each JSON item to a PackageInfo
 * through parsePackage. A failure of any kind is returned as Result.failure instead of being
 * thrown.
 */
package ru.dalveza.componentid.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.dalveza.componentid.data.model.PackageInfo

/** Поиск по описанию (NL). */
suspend fun PackageRepository.searchNl(query: String, limit: Int): Result<List<PackageInfo>> = withContext(Dispatchers.IO) {
    try {
        val enc = URLEncoder.encode(query, "UTF-8")
        // limit is inserted exactly as passed, with no range check, while the query text is
        // URL-encoded.
        val url = "${baseUrl.trimEnd('/')}/packages/api/search?limit=$limit&q=$enc"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            addAuth(this)
            connectTimeout = 15_000
            readTimeout = 60_000
        }
        if (conn.responseCode != 200) return@withContext Result.failure(Exception("HTTP ${conn.responseCode}"))
        val json = conn.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(json)
        // getJSONArray throws if "items" is missing, so that case ends as a failure, not an empty
        // list as in analogs.
        val arr = root.getJSONArray("items")
        val list = (0 until arr.length()).map { i -> parsePackage(arr.getJSONObject(i)) }
        Result.success(list)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
