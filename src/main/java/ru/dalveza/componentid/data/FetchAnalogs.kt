/*
 * Sends a GET request for part analogs, built from a marking and a package name, and runs it on
 * the IO dispatcher. It turns the JSON "items" array of the response into AnalogCandidate objects.
 * A non-200 status, a parse error or a network error does not throw; each comes back as
 * Result.failure, so callers must check the Result.
 */
package ru.dalveza.componentid.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ищет аналоги по маркировке и корпусу.
 * GET /packages/api/analogs
 */
suspend fun PackageRepository.analogs(
    marking: String,
    packageName: String
): Result<List<AnalogCandidate>> = withContext(Dispatchers.IO) {
    try {
        val q = URLEncoder.encode(marking, "UTF-8")
        val p = URLEncoder.encode(packageName, "UTF-8")
        // trimEnd('/') stops a base URL that ends in a slash from producing a double slash before
        // /packages.
        val url = "${baseUrl.trimEnd('/')}/packages/api/analogs?marking=$q&package=$p"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            addAuth(this)
            connectTimeout = 15_000
            readTimeout = 40_000
        }
        // Any status other than 200, including other 2xx codes, becomes a failure with the code in
        // its message, for example "HTTP 404".
        if (conn.responseCode != 200) {
            conn.disconnect()
            return@withContext Result.failure(Exception("HTTP ${conn.responseCode}"))
        }
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(text)
        // If the "items" key is missing, the result is an empty list rather than an error. Fields
        // missing inside an item fall back to empty strings, a confidence of 0.0 and verified set
        // to false.
        val arr = root.optJSONArray("items") ?: JSONArray()
        val list = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            AnalogCandidate(
                partNumber = o.optString("part_number", ""),
                manufacturer = o.optString("manufacturer", ""),
                packageName = o.optString("package", ""),
                relation = o.optString("relation", ""),
                confidence = o.optDouble("confidence", 0.0),
                verified = o.optBoolean("verified", false),
                notes = o.optString("notes", ""),
                datasheetUrl = o.optString("datasheet_url", "")
            )
        }
        Result.success(list)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
