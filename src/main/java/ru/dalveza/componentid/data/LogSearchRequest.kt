/*
 * Reports a finished search to the server's history endpoint as a POST with query parameters, on
 * the IO dispatcher, and returns the HTTP status code.
 */
package ru.dalveza.componentid.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Отправляет выполненный поиск на сервер в историю; результат — HTTP-код ответа. */
suspend fun PackageRepository.logSearch(marking: String?, packageType: String?, resultCount: Int): Result<Int> = withContext(Dispatchers.IO) {
    try {
        // A null marking or package type is sent as an empty parameter, not left out.
        val encM = URLEncoder.encode(marking ?: "", "UTF-8")
        val encP = URLEncoder.encode(packageType ?: "", "UTF-8")
        val url = "${baseUrl.trimEnd('/')}/packages/api/history/log?marking=$encM&package=$encP&result_count=$resultCount"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            addAuth(this)
            connectTimeout = 5000
            readTimeout = 5000
        }
        // Any status code counts as success and the response body is never read; only thrown
        // errors, caught as Throwable, become failures.
        Result.success(conn.responseCode.also { conn.disconnect() })
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
