/*
 * Runs one chip or package search as a foreground service. The companion starters put the kind,
 * query, package and optional search id into an Intent. onStartCommand shows an ongoing
 * notification and launches the repository call on an IO coroutine scope. The result is then
 * converted into SearchResultBus items, saved in LocalSearchStore when a search id exists, and
 * reported through a done notification and a local broadcast, after which the service stops
 * itself. A volatile cancelled flag links cancelSearch to the running repository call, which polls
 * it through a lambda.
 */
package ru.dalveza.componentid.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.dalveza.componentid.R
import ru.dalveza.componentid.data.LocalSearchStore
import ru.dalveza.componentid.data.PackageRepository
import ru.dalveza.componentid.data.SearchLog
import ru.dalveza.componentid.data.SearchResultBus
import ru.dalveza.componentid.data.logSearch
import ru.dalveza.componentid.data.model.IdentificationResult
import ru.dalveza.componentid.data.model.PackageInfo
import ru.dalveza.componentid.data.model.RecognizeResult

/**
 * Foreground-сервис поиска. Поисковые функции — suspend; запускаем в scope.
 * По окончании — уведомление с результатом найдено/ничего/ошибка + LocalBroadcast ACTION_RESULT.
 */
class SearchService : Service() {

    /**
     * Two notification ids are used so the done notification can stay after the ongoing
     * NOTIF_WORKING one is removed; the extra keys are shared by the starters, onStartCommand,
     * openAppIntent and the result broadcast.
     */
    companion object {
        private const val CHANNEL = "chipid_search_v2"
        private const val NOTIF_WORKING = 1001
        private const val NOTIF_DONE = 1002
        const val ACTION_RESULT = "ru.dalveza.componentid.SEARCH_RESULT"
        const val EXTRA_QUERY = "query"
        const val EXTRA_PACKAGE = "package"
        const val EXTRA_KIND = "kind"
        const val EXTRA_SEARCH_ID = "search_id"
        const val EXTRA_RESULT_NAMES = "names"
        const val EXTRA_RESULT_ERROR = "error"
        const val ACTION_CANCEL = "ru.dalveza.componentid.CANCEL_SEARCH"

        /**
         * A blank searchId is left out of the Intent, so the service reads it back as an empty
         * string. It then skips the LocalSearchStore write and uses request code 0 for the
         * open-app PendingIntent.
         */
        fun startComponent(context: Context, marking: String, pkg: String, searchId: String = "") {
            val i = Intent(context, SearchService::class.java)
                .putExtra(EXTRA_KIND, "component")
                .putExtra(EXTRA_QUERY, marking)
                .putExtra(EXTRA_PACKAGE, pkg)
            if (searchId.isNotBlank()) i.putExtra(EXTRA_SEARCH_ID, searchId)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i)
            else context.startService(i)
        }

        /**
         * No EXTRA_PACKAGE is put, so onStartCommand reads the package as an empty string for
         * package searches.
         */
        fun startPackage(context: Context, query: String, searchId: String = "") {
            val i = Intent(context, SearchService::class.java)
                .putExtra(EXTRA_KIND, "package")
                .putExtra(EXTRA_QUERY, query)
            if (searchId.isNotBlank()) i.putExtra(EXTRA_SEARCH_ID, searchId)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i)
            else context.startService(i)
        }

        /** Прервать текущий поиск. */
        fun cancel(context: Context) {
            // The cancel request arrives through onStartCommand like a normal start, so it reaches
            // the running instance's cancelled flag and scope.
            val i = Intent(context, SearchService::class.java).setAction(ACTION_CANCEL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i)
            else context.startService(i)
        }
    }

    /**
     * SupervisorJob keeps a failing child, such as the background logSearch launch, from
     * cancelling its siblings. Dispatchers.IO suits the repository calls and the file appends in
     * logf.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Флаг отмены; поиск опрашивает его через лямбду. */
    @Volatile private var cancelled = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Read before the action check so the cancel branch can pass it to its placeholder
        // notification.
        val searchId = intent?.getStringExtra(EXTRA_SEARCH_ID).orEmpty()
        if (intent?.action == ACTION_CANCEL) {
            // Сервис, запущенный через startForegroundService, должен вызвать startForeground,
            // поэтому стартуем тривиально и сразу останавливаемся.
            try {
                startForeground(NOTIF_WORKING, workingNotification("component", "", searchId))
            } catch (_: Exception) {}
            cancelSearch()
            return START_NOT_STICKY
        }
        // A missing kind falls back to "component", so a start without EXTRA_KIND runs
        // identification.
        val kind = intent?.getStringExtra(EXTRA_KIND) ?: "component"
        val query = intent?.getStringExtra(EXTRA_QUERY).orEmpty()
        val pkg = intent?.getStringExtra(EXTRA_PACKAGE).orEmpty()
        // Cleared on every new start so an earlier cancel does not abort this search.
        cancelled = false
        // On API 26 and later the channel must exist before any notification is built on it.
        createChannel()

        // A failure here is only logged; the search still launches.
        try {
            startForeground(NOTIF_WORKING, workingNotification(kind, query, searchId))
            Log.i("ChipID", "SearchService: startForeground OK")
        } catch (e: Exception) {
            Log.e("ChipID", "SearchService: startForeground FAIL: ${e.message}")
        }

        scope.launch {
            logf("старт поиска kind=$kind q=$query")
            SearchResultBus.start(query)
            // Исключение не должно оборвать корутину — иначе FGS останется висеть.
            val outcome: Result<List<Any>> = runCatching {
                val repo = PackageRepository(applicationContext)
                if (kind == "package") {
                    // A failed Result from searchNl is rethrown, so outcome fails and the error
                    // path reports it.
                    repo.searchNl(query, 50).getOrThrow()
                } else {
                    // A blank query or package is passed as null. The third argument receives the
                    // job id, and the fourth is polled for cancellation by reading the volatile
                    // flag.
                    repo.identifyAsync(
                        query.ifBlank { null },
                        pkg.ifBlank { null },
                        { id: String -> logf("job=$id") },
                        { cancelled },
                    ).getOrThrow()
                }
            }
            logf("outcome ok=${outcome.isSuccess} n=${outcome.getOrNull()?.size} err=${outcome.exceptionOrNull()?.message}")
            // When outcome failed, items is empty, so names is empty too and err alone selects the
            // error path.
            val items: List<Any> = outcome.getOrNull() ?: emptyList()

            // Адаптируем в единый формат для превью/лога.
            val busItems: List<SearchResultBus.Item> = if (kind == "package") {
                // Each cast relies on kind matching the branch that produced items.
                items.map {
                    val p = it as PackageInfo
                    // For example, pinsText "8" and sizeText "5.0" give "8 выводов · 5.0 мм".
                    // pinsText "—" with a blank size gives an empty string.
                    val meta = listOfNotNull(
                        p.pinsText.takeIf { t -> t != "—" }?.let { t -> "$t выводов" },
                        p.sizeText.takeIf { t -> t.isNotBlank() }?.let { t -> "$t мм" },
                    ).joinToString(" · ")
                    SearchResultBus.Item(p.name, p.name, meta)
                }
            } else {
                items.map {
                    val r = it as RecognizeResult
                    // A missing marking shows as "?", and a missing guess or missing notes become
                    // empty strings.
                    SearchResultBus.Item(r.marking ?: "?", r.packageGuess ?: "", r.notes ?: "")
                }
            }
            val err = outcome.exceptionOrNull()
            if (err != null) SearchResultBus.fail(err.message ?: "") else SearchResultBus.finish(busItems)

            // Every result gets a fixed score of 0.9 and source "search". The second argument
            // is trimmed, so an empty function or manufacturer leaves no stray space.
            val results = busItems.map {
                IdentificationResult(
                    it.name,
                    "${it.function} ${it.manufacturer}".trim(),
                    0.9,
                    it.packageName,
                    source = "search",
                )
            }
            // Запись для полосы в UI — до проверки отмены, чтобы она не оставалась пустой.
            if (searchId.isNotBlank()) {
                // "cancelled" is stored if the flag is set (cancelling the scope also fails the
                // outcome); otherwise the error message, and null means success.
                LocalSearchStore.complete(
                    this@SearchService,
                    searchId,
                    results,
                    if (cancelled) "cancelled" else err?.message,
                )
            }

            // A cancelled search skips logging, the done notification, the broadcast and stopping
            // here, because cancelSearch has already removed the ongoing notification and stopped
            // the service.
            if (cancelled) return@launch

            // Фоновая запись в лог компонентных поисков — для пакета не пишем.
            if (kind == "component") {
                // Logging runs in its own launch so it does not delay the notification.
                // runCatching discards any failure, and the count logged is the raw item count,
                // which is 0 on error.
                val repo = PackageRepository(applicationContext)
                scope.launch {
                    runCatching {
                        repo.logSearch(query.ifBlank { null }, pkg.ifBlank { null }, items.size)
                    }
                }
            }

            val names = busItems.map { it.name }
            // The count selects the title: -1 gives failed and 0 gives nothing. For example, 12
            // names produce a "found 12" title with only the first five names in the body.
            if (err != null) {
                notify(NOTIF_DONE, doneNotification(kind, query, -1,
                    listOf(getString(R.string.error_prefix, err.message ?: "")), searchId))
            } else if (names.isEmpty()) {
                notify(NOTIF_DONE, doneNotification(kind, query, 0, emptyList(), searchId))
            } else {
                notify(NOTIF_DONE, doneNotification(kind, query, names.size, names.take(5), searchId))
            }

            // Широковещание результата для UI.
            LocalBroadcastManager.getInstance(this@SearchService).sendBroadcast(
                Intent(ACTION_RESULT)
                    .putExtra(EXTRA_RESULT_NAMES, ArrayList(names))
                    .putExtra(EXTRA_RESULT_ERROR, err?.message)
                    .putExtra(EXTRA_KIND, kind)
            )

            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_WORKING)
            // Leaves the foreground state and removes its notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
            // Stops only if no newer start has come in since; onDestroy then cancels the scope.
            stopSelf(startId)
        }
        // A killed service is not recreated, so an interrupted search is never restarted.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancels any coroutine still running in the scope.
        scope.cancel()
        super.onDestroy()
    }

    private fun createChannel() {
        // Channel — неизменяемый объект по ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only when none exists under this id. IMPORTANCE_HIGH together
            // with vibration lets the done notification alert the user.
            if (mgr.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
                    .apply { enableVibration(true) }
                    .also { mgr.createNotificationChannel(it) }
            }
        }
    }

    private fun openAppIntent(searchId: String = ""): PendingIntent {
        val i = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        if (searchId.isNotBlank()) i.putExtra(EXTRA_SEARCH_ID, searchId)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // A request code taken from the searchId hash gives each search its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite another search's extras. Without an id, all
        // searches share code 0.
        val req = if (searchId.isNotBlank()) searchId.hashCode() else 0
        return PendingIntent.getActivity(this, req, i, flags)
    }

    private fun cancelIntent(): PendingIntent {
        val i = Intent(this, SearchService::class.java).setAction(ACTION_CANCEL)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The fixed request code 1 makes every cancel action share one PendingIntent; the Intent
        // carries no extras that could differ.
        return PendingIntent.getService(this, 1, i, flags)
    }

    /**
     * The notification is ongoing and silent, with indeterminate progress. The query is cut to 60
     * characters, and the cancel action sends ACTION_CANCEL back to this service.
     */
    private fun workingNotification(kind: String, query: String, searchId: String = ""): Notification {
        val what = if (kind == "package") R.string.word_package else R.string.word_component
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_search)
            .setContentTitle(getString(R.string.notif_working, getString(what)))
            .setContentText(query.take(60))
            .setOngoing(true)
            .setSilent(true)
            .setProgress(0, 0, true)     // indeterminate
            .setContentIntent(openAppIntent(searchId))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notif_cancel), cancelIntent())
            .build()
    }

    private fun doneNotification(
        kind: String, query: String, count: Int, preview: List<String>, searchId: String = ""
    ): Notification {
        // A negative count means failure, zero means nothing was found, and a positive count is
        // shown in the title.
        val title = when {
            count < 0 -> getString(R.string.notif_failed)
            count == 0 -> getString(R.string.notif_nothing)
            else -> getString(R.string.notif_found, count)
        }
        // The body lists the preview names joined by commas, or falls back to the first 60
        // characters of the query.
        val body = if (preview.isNotEmpty()) preview.joinToString(", ")
                   else query.take(60)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_search)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openAppIntent(searchId))
            .build()
    }

    /** Логгер: пишет в logcat, SearchLog и файл search.log. */
    private fun logf(msg: String) {
        Log.i("ChipID", msg)
        // Locale.US keeps the time digits ASCII; only the time of day is recorded.
        val line = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + " " + msg
        SearchLog.add(line)
        // getExternalFilesDir can be unavailable; any failure is ignored so logging never
        // interrupts a search.
        try { File(getExternalFilesDir(null), "search.log").appendText(line + "\n") } catch (_: Exception) {}
    }

    private fun notify(id: Int, n: Notification) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        try { nm.notify(id, n) } catch (_: SecurityException) {
            // разрешение POST_NOTIFICATIONS не дано — молча пропускаем
        }
    }

    private fun cancelSearch() {
        // The flag is set before the scope is cancelled so both the polling lambda and the
        // post-search check see it.
        cancelled = true
        scope.cancel()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIF_WORKING)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
