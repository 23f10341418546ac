/*
 * A client for a component-package HTTP server that keeps the server base URL and a device token
 * in private SharedPreferences and turns JSON responses into model objects. Every suspend method
 * switches to Dispatchers.IO, builds a URL from baseUrl, and most attach device headers through
 * addAuth before reading the response. ensureRegistered obtains the token that addAuth later
 * sends, so it should run before the other calls; without a token only X-Device-ID goes out. Most
 * methods wrap HTTP errors and exceptions in Result.failure, but identify and identifyAsync report
 * a non-200 reply as an empty success list. identifyAsync starts a server job, polls it, and
 * cancels it through cancelJob when the caller's flag is raised.
 */
package ru.dalveza.componentid.data

import android.content.Context
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.dalveza.componentid.data.model.PackageDetail
import ru.dalveza.componentid.data.model.PackageImage
import ru.dalveza.componentid.data.model.PackageInfo
import ru.dalveza.componentid.data.model.PackageLegend
import ru.dalveza.componentid.data.model.RecognizeResult
import ru.dalveza.componentid.data.model.SearchHistoryItem

/**
 * Holds no connection state of its own; each request opens a fresh HttpURLConnection, and the only
 * shared state is the preferences file and the Android context.
 */
class PackageRepository(private val context: Context) {

    /**
     * A single private preferences file backs both baseUrl and deviceToken, so clearing it resets
     * the server address and forces a new registration.
     */
    private val prefs = context.getSharedPreferences("componentid", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = prefs.getString("base_url", DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(value) = prefs.edit().putString("base_url", value.trimEnd('/')).apply()

    /**
     * Read fresh from Settings.Secure.ANDROID_ID on every access; "unknown" is sent when the
     * platform returns null.
     */
    val deviceId: String
        get() = Settings.Secure.getString(context.contentResolver,
            Settings.Secure.ANDROID_ID) ?: "unknown"

    /**
     * Stored only by ensureRegistered after a non-blank token arrives; a null value means the
     * device has not registered yet.
     */
    var deviceToken: String?
        get() = prefs.getString("device_token", null)
        set(v) = prefs.edit().putString("device_token", v).apply()

    /**
     * Request properties must be set before the connection is opened, so callers invoke this
     * before touching responseCode or outputStream. The token header is omitted while deviceToken
     * is null.
     */
    internal fun addAuth(conn: HttpURLConnection) {
        conn.setRequestProperty("X-Device-ID", deviceId)
        deviceToken?.let { conn.setRequestProperty("X-Device-Token", it) }
    }

    /** Registers the device and stores the returned token; returns true if a token is now set. */
    suspend fun ensureRegistered(): Boolean = withContext(Dispatchers.IO) {
        // A stored non-blank token ends registration at once with no network call; a blank stored
        // token is treated as missing.
        if (!deviceToken.isNullOrBlank()) return@withContext true
        try {
            val url = URL("$baseUrl/packages/api/device/register")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // Registration sends only the device ID header, since no token exists yet.
            conn.setRequestProperty("X-Device-ID", deviceId)
            conn.connectTimeout = 15000; conn.readTimeout = 15000
            // Any status other than 200 leaves deviceToken unchanged, so the next call tries
            // again.
            if (conn.responseCode != 200) return@withContext false
            val txt = conn.inputStream.bufferedReader().use { it.readText() }
            val tok = JSONObject(txt).optString("token", "")
            // A blank or missing "token" field is not stored, and the result is false.
            if (tok.isNotBlank()) deviceToken = tok
            tok.isNotBlank()
        } catch (e: Exception) {
            // Network, timeout and JSON parse errors all map to false rather than propagating.
            false
        }
    }

    suspend fun list(
        query: String = "",
        leads: String = "",
        pinsMin: Int = 0,
        limit: Int = 200
    ): Result<List<PackageInfo>> = withContext(Dispatchers.IO) {
        try {
            // limit is always sent, and the other filters are added only when set. For example
            // query "sot 23", pinsMin 3 and defaults elsewhere give
            // "...list?limit=200&q=sot+23&pins_min=3".
            val sb = StringBuilder("$baseUrl/packages/api/list?limit=$limit")
            if (query.isNotBlank())
                sb.append("&q=").append(URLEncoder.encode(query, "UTF-8"))
            // leads is appended as given, without URLEncoder.
            if (leads.isNotBlank()) sb.append("&leads=").append(leads)
            if (pinsMin > 0) sb.append("&pins_min=").append(pinsMin)
            val url = URL(sb.toString())

            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            addAuth(conn)
            conn.connectTimeout = 15000
            // The read timeout is four times the connect timeout because the list query can return
            // up to limit items.
            conn.readTimeout = 60000

            // A non-200 status becomes a failure whose message carries the code, for example "HTTP
            // 404".
            if (conn.responseCode != 200) {
                return@withContext Result.failure(Exception("HTTP ${conn.responseCode}"))
            }

            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            // getJSONArray throws when "items" is absent, and the catch below turns that into a
            // failure.
            val items = json.getJSONArray("items")
            val list = mutableListOf<PackageInfo>()
            for (i in 0 until items.length()) {
                val o = items.getJSONObject(i)
                // Each item goes through parsePackage, so one malformed entry fails the whole
                // list.
                list.add(parsePackage(o))
            }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Natural-language package search. */
    suspend fun searchNl(query: String, limit: Int = 50): Result<List<PackageInfo>> =
        withContext(Dispatchers.IO) {
            try {
                // The query is URL-encoded, and the read timeout is 120 s, double that of list, to
                // allow for slower server-side language processing.
                val url = URL("$baseUrl/packages/api/search_nl?q=${URLEncoder.encode(query, "UTF-8")}&limit=$limit")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                addAuth(conn)
                conn.connectTimeout = 15000
                conn.readTimeout = 120000

                if (conn.responseCode != 200) {
                    return@withContext Result.failure(Exception("HTTP ${conn.responseCode}"))
                }

                // The response is parsed exactly as in list: a required "items" array and
                // parsePackage per entry.
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                val items = json.getJSONArray("items")
                val list = mutableListOf<PackageInfo>()
                for (i in 0 until items.length()) {
                    val o = items.getJSONObject(i)
                    list.add(parsePackage(o))
                }
                Result.success(list)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /** Uploads a photo and returns the recognized marking and package guess. */
    suspend fun recognize(photoBytes: ByteArray): Result<RecognizeResult> =
        withContext(Dispatchers.IO) {
            try {
                // The boundary only has to be absent from the body; the current time in
                // milliseconds makes each upload's boundary distinct.
                val boundary = "----ChipID${System.currentTimeMillis()}"
                val url = URL("$baseUrl/packages/api/recognize")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=$boundary")
                addAuth(conn)
                conn.connectTimeout = 15000
                conn.readTimeout = 120000

                val os = conn.outputStream
                // The body is one multipart part named "photo" holding the raw JPEG bytes, framed
                // by an opening boundary line and a closing boundary ending in "--".
                os.write("--$boundary\r\n".toByteArray())
                os.write("Content-Disposition: form-data; name=\"photo\"; filename=\"p.jpg\"\r\n".toByteArray())
                os.write("Content-Type: image/jpeg\r\n\r\n".toByteArray())
                os.write(photoBytes)
                os.write("\r\n--$boundary--\r\n".toByteArray())
                // The stream is closed before reading responseCode so the request body is complete
                // when the server replies.
                os.flush(); os.close()

                if (conn.responseCode != 200) {
                    return@withContext Result.failure(Exception("HTTP ${conn.responseCode}"))
                }
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val j = JSONObject(text)
                // Missing "markings" or "other_lines" arrays yield empty lists rather than
                // failures.
                val mkArr = j.optJSONArray("markings")
                val markings = mutableListOf<String>()
                if (mkArr != null) {
                    for (i in 0 until mkArr.length())
                        markings.add(mkArr.getString(i))
                }
                val otArr = j.optJSONArray("other_lines")
                val otherLines = mutableListOf<String>()
                if (otArr != null) {
                    for (i in 0 until otArr.length())
                        otherLines.add(otArr.getString(i))
                }
                // JSONObject.isNull is true both for an absent key and for JSON null, so pinCount
                // is null in either case and otherwise holds the integer.
                val result = RecognizeResult(
                    marking = j.optString("marking", null),
                    markings = markings,
                    otherLines = otherLines,
                    form = j.optString("form", null),
                    pinCount = if (j.isNull("pin_count")) null else j.optInt("pin_count"),
                    packageGuess = j.optString("package_guess", null),
                    leadSides = j.optString("lead_sides", null),
                    notes = j.optString("notes", null)
                )
                Result.success(result)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /** Identify a marking with a single blocking request to the component endpoint. */
    suspend fun identify(
        marking: String?,
        packageType: String?,
        pinCount: Int?,
        packageNode: String?,
        hasLeads: Boolean?,
        sizeL: Double?,
        sizeW: Double?
    ): Result<List<RecognizeResult>> = withContext(Dispatchers.IO) {
        try {
            // baseUrl is read once so the request uses a single preferences value.
            val base = baseUrl
            // A null or blank marking returns an empty list without any network request.
            if (marking.isNullOrBlank()) return@withContext Result.success(emptyList<RecognizeResult>())
            // Commas are restored after encoding so a comma-separated list reaches the server
            // literally; for example "LM358,NE555" stays "LM358,NE555" instead of "LM358%2CNE555".
            val enc = URLEncoder.encode(marking, "UTF-8").replace("%2C", ",")
            // A null packageType is sent as an empty "package=" parameter.
            val pen = URLEncoder.encode(packageType ?: "", "UTF-8")
            // No request method is set, so HttpURLConnection uses its default GET.
            val conn = URL("$base/packages/api/component?marking=$enc&package=$pen")
                .openConnection() as HttpURLConnection
            addAuth(conn)
            conn.connectTimeout = 15000; conn.readTimeout = 120000
            // Unlike list, a non-200 reply is an empty success, so callers cannot tell it from "no
            // matches" by Result alone.
            if (conn.responseCode != 200) return@withContext Result.success(emptyList<RecognizeResult>())
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val items = JSONObject(text).optJSONArray("items") ?: JSONArray()
            val out = mutableListOf<RecognizeResult>()
            for (i in 0 until items.length()) {
                val o = items.getJSONObject(i)
                // notes joins function and manufacturer with a single space.
                out.add(RecognizeResult(
                    marking = o.optString("name", null),
                    packageGuess = o.optString("package", null),
                    notes = "${o.optString("function", null)} ${o.optString("manufacturer", null)}"
                ))
            }
            Result.success(out)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Identify via start/poll/cancel — async with hang protection. */
    suspend fun identifyAsync(
        marking: String?,
        packageType: String?,
        onStarted: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false }
    ): Result<List<RecognizeResult>> = withContext(Dispatchers.IO) {
        try {
            val base = baseUrl
            // 1. Start job on server
            if (marking.isNullOrBlank()) return@withContext Result.success(emptyList<RecognizeResult>())
            val enc = URLEncoder.encode(marking, "UTF-8").replace("%2C", ",")
            val pen = URLEncoder.encode(packageType?:"", "UTF-8")
            val startConn = URL("$base/packages/api/component/start?marking=$enc&package=$pen")
                .openConnection() as HttpURLConnection
            startConn.requestMethod = "POST"
            addAuth(startConn)
            startConn.connectTimeout = 15000; startConn.readTimeout = 15000
            // Failure to start the job, like a missing job_id below, ends with an empty success
            // rather than a failure.
            if (startConn.responseCode != 200) return@withContext Result.success(emptyList<RecognizeResult>())
            val startTxt = startConn.inputStream.bufferedReader().use { it.readText() }
            val jobId = JSONObject(startTxt).optString("job_id", "")
            if (jobId.isBlank()) return@withContext Result.success(emptyList<RecognizeResult>())

            SearchLog.add("start job=$jobId")
            // Hands the job ID to the caller before polling, so the caller can keep it while the
            // wait runs.
            onStarted(jobId)

            // 2. Poll until done or timeout/cancel
            var elapsed = 0
            // The loop runs at most 120 polls with a 1.2 s sleep each, so the wait lasts at least
            // 144 s plus request time before giving up.
            while (elapsed < 120) {
                // The service cancels its scope with the flag, so the server's cancel must not be cancelled too.
                if (isCancelled()) { withContext(NonCancellable) { cancelJob(jobId) }; return@withContext Result.success(emptyList<RecognizeResult>()) }
                // Thread.sleep blocks the IO thread and does not react to coroutine cancellation,
                // which is why cancellation is observed through isCancelled.
                Thread.sleep(1200); elapsed++
                val pollConn = URL("$base/packages/api/component/job/$jobId")
                    .openConnection() as HttpURLConnection
                addAuth(pollConn)
                pollConn.connectTimeout = 15000; pollConn.readTimeout = 15000
                // A non-200 poll still uses up one of the 120 iterations and simply retries on the
                // next pass.
                if (pollConn.responseCode != 200) { pollConn.disconnect(); continue }
                val pollTxt = pollConn.inputStream.bufferedReader().use { it.readText() }
                val pollJ = JSONObject(pollTxt)
                val status = pollJ.optString("status")
                SearchLog.add("$elapsed: status=$status count=${pollJ.optInt("count")}")

                // Any other status, such as a job still running, falls through and the loop polls
                // again.
                when (status) {
                    "done" -> {
                            val arr = pollJ.optJSONArray("items") ?: JSONArray()
                            val items = mutableListOf<RecognizeResult>()
                            for (i in 0 until arr.length()) {
                                val o = arr.getJSONObject(i)
                                items.add(RecognizeResult(
                                    marking = o.optString("name", null),
                                    packageGuess = o.optString("package", null),
                                    notes = "${o.optString("function", null)} ${o.optString("manufacturer", null)}"
                                ))
                            }
                            SearchLog.add("DONE items=${items.size}")
                            // Items are mapped the same way as in identify, with notes built from
                            // function and manufacturer.
                            return@withContext Result.success(items)
                        }
                    "error", "cancelled" -> { SearchLog.add(status); return@withContext Result.success(emptyList<RecognizeResult>()) }
                }
            }
            // timeout
            Result.success(emptyList())
        } catch (e: Exception) {
            // An exception during start or any poll, for example a timeout or malformed JSON, ends
            // the whole wait as a failure.
            Result.failure(e)
        }
    }

    /** Cancel a running job on the server. */
    suspend fun cancelJob(jobId: String): Result<Int> = withContext(Dispatchers.IO) {
        // runCatching turns connection errors into a failure; on success the value is the HTTP
        // status code.
        runCatching {
            val c = URL("$baseUrl/packages/api/component/cancel/$jobId")
                .openConnection() as HttpURLConnection
            c.requestMethod = "POST"; addAuth(c)
            // Short 5 s timeouts keep a cancel from holding up the caller that is abandoning the
            // search.
            c.connectTimeout = 5000; c.readTimeout = 5000
            // Reading responseCode is what actually sends the POST.
            c.responseCode
        }
    }

    /** Fire-and-forget: log a search to the server. */
    suspend fun logSearch(marking: String, packageType: String, resultCount: Int) =
        withContext(Dispatchers.IO) {
            // Every error is swallowed, so logging a search never affects the caller.
            runCatching {
                val url = URL("$baseUrl/packages/api/log_search")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                addAuth(conn)
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val payload = JSONObject()
                    .put("marking", marking)
                    .put("package", packageType)
                    .put("result_count", resultCount)
                    .toString()
                // The JSON payload carries marking, package and result_count, and is encoded with
                // the platform default charset even though the header declares utf-8.
                conn.outputStream.write(payload.toByteArray())
                conn.outputStream.flush()
                // Reading the status sends the request, and the body is read only on 200.
                val code = conn.responseCode
                // consume response to avoid drop
                if (code == 200) conn.inputStream.bufferedReader().use { it.readText() }
            }
            // Returns Unit whatever the outcome of the request.
            Unit
        }

    /** Fetch server-side search history. */
    suspend fun fetchHistory(limit: Int = 50): Result<List<SearchHistoryItem>> =
        withContext(Dispatchers.IO) {
            try {
                val url = "$baseUrl/packages/api/history?limit=$limit"
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                addAuth(conn)
                conn.connectTimeout = 15000; conn.readTimeout = 30000
                if (conn.responseCode != 200) {
                    return@withContext Result.failure(Exception("HTTP ${conn.responseCode}"))
                }
                val txt = conn.inputStream.bufferedReader().use { it.readText() }
                // A reply without "items" yields an empty history rather than a failure.
                val arr = JSONObject(txt).optJSONArray("items") ?: JSONArray()
                Result.success((0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // Missing fields default to empty strings and a count of 0, so every entry
                    // parses.
                    SearchHistoryItem(
                        marking = o.optString("marking", ""),
                        packageType = o.optString("package", ""),
                        resultCount = o.optInt("result_count", 0),
                        createdAt = o.optString("created_at", "")
                    )
                })
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /** Fetch full package detail: images + legends. */
    suspend fun detail(id: Int): Result<PackageDetail> = withContext(Dispatchers.IO) {
        try {
            val url = URL("$baseUrl/packages/$id/api")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            addAuth(conn)
            conn.connectTimeout = 15000
            conn.readTimeout = 60000

            if (conn.responseCode != 200) {
                return@withContext Result.failure(Exception("HTTP ${conn.responseCode}"))
            }

            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val j = JSONObject(text)
            // Image paths in the response are relative and are joined to this base.
            val base = baseUrl

            // These local helpers return null when a key is absent or JSON null, and throw if the
            // value is not numeric.
            fun optDouble(k: String) = if (j.isNull(k)) null else j.getDouble(k)
            fun optInt(k: String) = if (j.isNull(k)) null else j.getInt(k)

            val imgs = j.optJSONArray("images") ?: JSONArray()
            val images = (0 until imgs.length()).map { i ->
                val o = imgs.getJSONObject(i)
                PackageImage(
                    id = o.optInt("id"),
                    url = base + o.getString("url"),
                    type = o.optString("type", null),
                    manufacturer = o.optString("manufacturer", null)
                )
            }
            val lgs = j.optJSONArray("legends") ?: JSONArray()
            val legends = (0 until lgs.length()).map { i ->
                val o = lgs.getJSONObject(i)
                PackageLegend(
                    letter = o.getString("letter"),
                    meaning = o.optString("meaning", null),
                    dimensionType = o.optString("dimension_type", null),
                    includesLeads = if (o.isNull("includes_leads")) null
                        else o.getInt("includes_leads") == 1
                )
            }
            Result.success(
                PackageDetail(
                    id = j.getInt("id"),
                    name = j.getString("name"),
                    category = j.optString("category", null),
                    hasLeads = if (j.isNull("has_leads")) null else j.getInt("has_leads") == 1,
                    ballsUnderneath = if (j.isNull("balls_underneath")) null else j.getInt("balls_underneath") == 1,
                    pinCountMin = optInt("pin_count_min"),
                    pinCountMax = optInt("pin_count_max"),
                    pinLayout = j.optString("pin_layout", null),
                    bodyLmm = optDouble("body_l_mm"),
                    bodyWmm = optDouble("body_w_mm"),
                    bodyHmm = optDouble("body_h_mm"),
                    overallLmm = optDouble("overall_l_mm"),
                    overallWmm = optDouble("overall_w_mm"),
                    pitchMm = optDouble("pitch_mm"),
                    leadGapMm = optDouble("lead_gap_mm"),
                    confidence = optDouble("confidence"),
                    images = images,
                    legends = legends
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Shared by list and searchNl; it throws JSONException when id or name is missing, which those
     * callers turn into Result.failure.
     */
    internal fun parsePackage(o: JSONObject): PackageInfo {
        fun optDouble(k: String) = if (o.isNull(k)) null else o.getDouble(k)
        fun optInt(k: String) = if (o.isNull(k)) null else o.getInt(k)

        return PackageInfo(
            id = o.getInt("id"),
            name = o.getString("name"),
            category = o.optString("category", null),
            hasLeads = if (o.isNull("has_leads")) null else o.getInt("has_leads") == 1,
            ballsUnderneath = if (o.isNull("balls_underneath")) null else o.getInt("balls_underneath") == 1,
            pinCountMin = optInt("pin_count_min"),
            pinCountMax = optInt("pin_count_max"),
            pinLayout = o.optString("pin_layout", null),
            sizeLmm = optDouble("size_l_mm") ?: optDouble("body_l_mm"),
            sizeWmm = optDouble("size_w_mm") ?: optDouble("body_w_mm"),
            sizeHmm = optDouble("size_h_mm") ?: optDouble("body_h_mm"),
            pitchMm = optDouble("pitch_mm"),
            confidence = optDouble("data_confidence"),
            imgCount = if (o.isNull("img_count")) 0 else o.getInt("img_count")
        )
    }

    companion object {
        /**
         * Used whenever no base_url has been saved in the preferences.
         */
        const val DEFAULT_BASE_URL = "https://server.example/componentid"
    }
}
