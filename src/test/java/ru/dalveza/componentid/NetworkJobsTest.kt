/*
 * Drives each network job through the app's activity, view models, service and stores, against a
 * local test server. Helpers open a tab, type into fields, press buttons, and then poll with
 * waitFor until a view, a LocalSearchStore record or a notification reaches the expected state.
 * Services the app starts are taken from Robolectric's started-service queue and run by hand with
 * buildService, so a test decides when each start command, including a second start or a cancel,
 * reaches the same service instance. The tests share state with the app through LocalSearchStore,
 * SearchResultBus, SearchLog and the notification manager, so some tests clear these before they
 * act.
 */
package ru.dalveza.componentid

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.dalveza.componentid.data.LocalSearchStore
import ru.dalveza.componentid.data.PackageRepository
import ru.dalveza.componentid.data.SearchLog
import ru.dalveza.componentid.data.SearchResultBus
import ru.dalveza.componentid.ui.MainActivity
import ru.dalveza.componentid.ui.PackageCatalogViewModel
import ru.dalveza.componentid.ui.SearchService

/** Each network job, through the app's own classes, against the server stand-in (stubs/server.py). */
@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {

    /**
     * A getter, so each use reads the shadow of the application's NotificationManager afresh.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Null when no notification has that id, so assertNull(doneTitle()) checks that neither a done
     * nor a failure notification was posted.
     */
    private fun doneTitle(): String? =
        notifications.getNotification(1002)?.extras?.getString(Notification.EXTRA_TITLE)

    /** Runs the service the app started, as the system would. */
    private fun runStartedService(expectedKind: String) =
        shadowOf(app).nextStartedService!!.let { intent ->
            assertEquals(expectedKind, intent.getStringExtra(SearchService.EXTRA_KIND))
            // Returns the search id paired with the service controller, so a later intent can be
            // delivered to the same instance with withIntent. The !! fails the test when no
            // service was started or the intent carries no id; nextStartedService also removes the
            // intent from the queue.
            intent.getStringExtra(SearchService.EXTRA_SEARCH_ID)!! to
                Robolectric.buildService(SearchService::class.java, intent).create().startCommand(0, 1)
        }

    /**
     * Opens tab 2 and waits until the status shows 9 packages, the full catalog these tests
     * expect. It returns the status line and the list.
     */
    private fun MainActivity.catalog(): Pair<TextView, RecyclerView> {
        showTab(2)
        val status = view<TextView>(R.id.packageStatus)
        waitFor("the catalog") { status.text.toString() == "Корпусов: 9" }
        return status to view(R.id.packageList)
    }

    /** The catalog on open, then a name search that finds one package. */
    private fun MainActivity.searchByName(q: String): RecyclerView {
        // Waiting first for the full catalog and only then for a count of 1 keeps the initial
        // load's reply from being taken for the name search's reply.
        val (status, list) = catalog()
        view<EditText>(R.id.packageSearch).setText(q)
        view<View>(R.id.searchBtn).performClick()
        waitFor("the name search") { status.text.toString() == "Корпусов: 1" }
        return list
    }

    /**
     * Only rows that are laid out have a holder, so asking for a row off screen ends in a
     * null-pointer failure from the !!.
     */
    private fun RecyclerView.row(i: Int, id: Int) =
        findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id).text.toString()

    /**
     * Only types and submits; callers then check whether a service was started.
     */
    private fun MainActivity.submit(marking: String) {
        showTab(1)
        view<EditText>(R.id.etMarking).setText(marking)
        view<View>(R.id.btnSubmit).performClick()
    }

    @Test
    fun catalogLoadsOnOpenAndSearchesByName() {
        val list = launch().searchByName("soic")
        assertEquals("SOIC-8", list.row(0, R.id.pkgName))
        // The meta text is PackageAdapter's join of pins, size and category.
        assertEquals("8 выводов · 4.9×3.9 мм · SMD", list.row(0, R.id.pkgMeta))
    }

    @Test
    fun anOlderCatalogReplyNeverReplacesANewerOne() {
        val a = launch()
        a.catalog()
        val m = ViewModelProvider(a)[PackageCatalogViewModel::class.java]
        // HeldServer counts requests and holds its replies until release(), so the old list and
        // detail arrive after the newer ones. The test checks that they overwrite nothing and that
        // loading ends false.
        val old = HeldServer("""{"items": [], "id": 1, "name": "OLD"}""")
        m.baseUrl = old.url
        m.loadDetail(1)
        // Waiting for both requests ensures the old list and detail calls are in flight before
        // baseUrl changes, so their replies come late rather than never.
        waitFor("both requests at the old server") { old.received.get() == 2 }
        // Saved back in Settings, and another package opened, while the old server still holds both replies.
        m.baseUrl = StubServer.url
        m.loadDetail(2)
        waitFor("the newer list and detail") { m.packages.value!!.size == 9 && m.detail.value?.id == 2 }
        old.release()
        // Gives the released old replies time to be delivered, so the asserts below would catch it
        // if they overwrote the newer state.
        settle()
        assertEquals(9 to 2, m.packages.value!!.size to m.detail.value?.id)
        assertEquals(false, m.loading.value)
    }

    @Test
    fun packageDetailShowsPropertiesLegendAndDrawing() {
        // The click goes through PackageAdapter's row listener into the catalog's detail dialog.
        launch().searchByName("dip").findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        waitFor("the detail dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog()
        fun text(id: Int) = d.findViewById<TextView>(id).text.toString()
        assertEquals("DIP-8", text(R.id.detailName))
        assertEquals("Выводов: 8\nНоги: есть\nPitch: 2.54 мм\nМежду ногами (e1): 7.62 мм\n" +
            "Тело: 9.8 × 6.35 × 3.3 мм\nГабарит: 9.8 × 7.62 мм", text(R.id.detailProps))
        assertEquals("Обозначения: D=два ряда выводов, IP=In-line Package", text(R.id.detailLegend))
        // The drawing loads after the dialog is shown, so its hint is polled separately before the
        // image drawable is checked.
        waitFor("the drawing") { text(R.id.detailImageHint) == "Чертёж Texas Instruments" }
        assertNotNull(d.findViewById<ImageView>(R.id.detailImage).drawable)
    }

    @Test
    fun freeTextSearchListsPackagesAndRunsAStoredPackageSearch() {
        val a = launch()
        val (status, list) = a.catalog()
        a.view<CheckBox>(R.id.nlMode).isChecked = true
        // Checking the free-text box shows nlRow and hides nameRow.
        assertEquals(View.VISIBLE to View.GONE, a.view<View>(R.id.nlRow).visibility to a.view<View>(R.id.nameRow).visibility)
        a.view<View>(R.id.nlSearchBtn).performClick()
        // nextStartedService removes what it returns, so a null here means this click started
        // nothing.
        assertNull("blank text starts nothing", shadowOf(app).nextStartedService)

        a.view<EditText>(R.id.nlSearch).setText("квадратный корпус 16 контактов")
        a.view<View>(R.id.nlSearchBtn).performClick()
        // A free-text search both lists packages on screen and starts a "package" kind search
        // whose id names a stored record.
        val (id, _) = runStartedService("package")
        waitFor("the free-text list") { status.text.toString() == "Корпусов: 7" }
        assertEquals("QFN-16", list.row(0, R.id.pkgName))

        // The record turns done on its own after the service runs, so the store and notification
        // checks are polled.
        waitFor("the stored package search") { LocalSearchStore.get(app, id)!!.status == "done" }
        val rec = LocalSearchStore.get(app, id)!!
        assertEquals("QFN-16", LocalSearchStore.results(rec).first().name)
        // The done title carries the stored record's resultCount.
        waitFor("the done notification") { doneTitle() == "Найдено: ${rec.resultCount}" }
    }

    @Test
    fun recognizingAPhotoFillsTheFormAndOpensTheQuestionnaire() {
        val a = launch()
        val m = a.scanModel()
        m.setPhoto(Uri.fromFile(photoFile()))
        a.view<View>(R.id.btnRecognize).performClick()
        // Recognition gets a longer wait than the other steps.
        waitFor("the recognition", 60) { m.recognizing.value == false }
        assertTrue(m.recognizeMsg.value!!, m.recognizeMsg.value!!.startsWith("✅ РАСПОЗНАНО"))
        // The questionnaire's spinner takes the family "DIP" as its "DIP/PDIP".
        assertEquals(listOf("NE555", 8, "DIP/PDIP", 2), listOf(m.marking.value, m.pinCount.value, m.packageType.value, m.leadSides.value))
        // After recognition the pager moves to tab 1, the questionnaire, and its marking field
        // shows the recognized value.
        assertEquals(1, a.view<ViewPager2>(R.id.viewPager).currentItem)
        assertEquals("NE555", a.view<EditText>(R.id.etMarking).text.toString())
    }

    @Test
    fun questionnaireSearchRunsOnTheServerAndIsStoredShownAndLogged() {
        val a = launch()
        // A marking of only spaces counts as blank.
        a.submit(" ")
        assertNull("a blank marking starts nothing", shadowOf(app).nextStartedService)

        a.submit("NE555")
        val (id, _) = runStartedService("component")
        // The record is pending as soon as the service starts, before any server reply.
        assertEquals("pending", LocalSearchStore.get(app, id)!!.status)
        waitFor("the search", 30) { LocalSearchStore.get(app, id)!!.status == "done" }
        val stored = LocalSearchStore.results(LocalSearchStore.get(app, id)!!).single()
        assertEquals("NE555" to "DIP-8", stored.name to stored.packageType)

        // The finished result reaches the open screen too: the questionnaire's text and, on tab 0,
        // the scan result title.
        waitFor("the results") { a.scanModel().result.value?.results?.size == 1 }
        assertEquals("✅ Результаты: 1 шт.", a.view<TextView>(R.id.tvResult).text.toString())
        a.showTab(0)
        assertEquals("Найдено: 1", a.view<TextView>(R.id.tvResultTitle).text.toString())

        waitFor("the done notification") { doneTitle() == "Найдено: 1" }
        // The notification's content intent carries the search id that MainActivity.onNewIntent
        // uses to reopen the search.
        val open = shadowOf(notifications.getNotification(1002).contentIntent).savedIntent
        assertEquals(id, open.getStringExtra(SearchService.EXTRA_SEARCH_ID))
        // Polled until the newest entry in the server history has this marking.
        waitFor("the server history") {
            runBlocking { PackageRepository(app).fetchHistory() }.getOrNull()?.firstOrNull()?.marking == "NE555"
        }
    }

    @Test
    fun aFailedSearchIsStoredNotifiedAndPublishedAsAFailure() {
        // The service makes its own requests and then gets "Connection refused", so this address
        // setting reaches it.
        PackageRepository(app).baseUrl = "http://127.0.0.1:1"
        for (kind in listOf("component", "package")) {
            // Clearing notifications and the bus before each kind makes every check below see only
            // that kind's outcome.
            app.getSystemService(NotificationManager::class.java).cancelAll()
            SearchResultBus.clear()
            val id = LocalSearchStore.savePending(app, "NE555", "", null, "", "", "", "", "")
            if (kind == "package") SearchService.startPackage(app, "NE555", id) else SearchService.startComponent(app, "NE555", "", id)
            runStartedService(kind)
            waitFor("the failed $kind search") { LocalSearchStore.get(app, id)!!.status == "error" }
            // The failure is stored on the record as an error text.
            assertEquals("Connection refused", LocalSearchStore.get(app, id)!!.error)
            waitFor("the failure notification") { doneTitle() == "Поиск не удался" }
            // The same error is published on SearchResultBus for open screens.
            assertEquals("Connection refused", SearchResultBus.state.value!!.error)
        }
    }

    @Test
    fun aSearchThatEndsBeforeANewerOneLeavesTheServiceRunning() {
        launch()
        // Two pending records go to one service instance as start ids 1 and 2.
        val ids = listOf("NE555", "LM358").map { LocalSearchStore.savePending(app, it, "", null, "", "", "", "", "") }
        SearchService.startComponent(app, "NE555", "", ids[0])
        val (_, service) = runStartedService("component")
        // Waiting for the first poll makes the second start arrive while the first search is still
        // running.
        waitFor("the first search's first poll") { SearchLog.text().contains("1: status=running") }
        SearchService.startComponent(app, "LM358", "", ids[1])
        // Delivers the second start to the same service instance with start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val shadow = shadowOf(service.get())
        waitFor("the first search's end", 30) { shadow.isStoppedBySelf }
        // A device stops the service only for the latest start's id, so start 1 leaves start 2 running.
        assertEquals(1, shadow.stopSelfId)
        // When the first search stops, the second record is still pending.
        assertEquals("pending", LocalSearchStore.get(app, ids[1])!!.status)
        // The stop for id 2 comes only after the second search ends, and by then its record is
        // done.
        waitFor("the second search's end", 30) { shadow.stopSelfId == 2 }
        assertEquals("done", LocalSearchStore.get(app, ids[1])!!.status)
    }

    @Test
    fun cancellingARunningSearchCancelsTheServerJob() {
        val a = launch()
        a.submit("LM358")
        val (id, service) = runStartedService("component")
        waitFor("the server job") { SearchLog.text().contains("start job=") }
        // The server's job id is read from SearchLog, so the job can be checked on the server
        // after the cancel.
        val job = Regex("start job=(\\w+)").find(SearchLog.text())!!.groupValues[1]

        a.view<View>(R.id.btnCancelSearch).performClick()
        assertEquals("Поиск отменён", ShadowToast.getTextOfLatestToast())
        // The cancel button itself starts the service, with ACTION_CANCEL.
        val cancel = shadowOf(app).nextStartedService!!
        assertEquals(SearchService.ACTION_CANCEL, cancel.action)
        service.withIntent(cancel).startCommand(0, 2)
        // Delivering the cancel stops the service at once, before the record is updated.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        waitFor("the cancelled record", 30) { LocalSearchStore.get(app, id)!!.error == "cancelled" }
        // The server reports the job as cancelled, and no done notification is posted.
        assertEquals("cancelled", JSONObject(URL("${StubServer.url}/packages/api/component/job/$job").readText()).getString("status"))
        assertNull(doneTitle())
    }

    @Test
    fun analogsShowInADialogAndNeedAMarking() {
        val a = launch()
        a.showTab(1)
        a.view<View>(R.id.btnAnalogs).performClick()
        // With no marking, only a toast appears and no dialog opens.
        assertEquals("Сначала укажи маркировку", ShadowToast.getTextOfLatestToast())

        a.view<EditText>(R.id.etMarking).setText("LM358")
        a.view<View>(R.id.btnAnalogs).performClick()
        waitFor("the analogs dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // Each analog shows its name and package, then its kind and percent with an optional
        // "проверено", then a note. A blank line separates analogs.
        assertEquals("• LM2904 (SOIC-8)\n   pin-to-pin, 95% • проверено\n   шире диапазон температур\n\n" +
            "• TL072 (SOIC-8)\n   функциональный, 60%\n   питание не ниже 7 В", message)
    }

    @Test
    fun settingsSaveTheUrlAndCheckTheServer() {
        val c = start()
        val a = c.get()
        a.showTab(3)
        val url = a.view<EditText>(R.id.serverUrl)
        val status = a.view<TextView>(R.id.connStatus)
        url.setText(StubServer.url + "/")
        // The trailing slash typed here is dropped when saved, as the baseUrl check shows.
        a.view<View>(R.id.serverSave).performClick()
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast())
        assertEquals(StubServer.url, PackageRepository(app).baseUrl)

        a.view<View>(R.id.serverCheck).performClick()
        waitFor("the check") { status.text.toString() == "Сервер: OK (200)" }
        // Only the presence of a device token after a successful check is asserted.
        assertNotNull(PackageRepository(app).deviceToken)

        // The field is not saved, yet the check is refused, so the check uses the field's text
        // rather than the saved URL.
        url.setText("http://127.0.0.1:1")
        a.view<View>(R.id.serverCheck).performClick()
        waitFor("the failed check") { status.text.toString() == "Сервер: Connection refused" }

        // A check still running when the screen is left ends with it; nothing throws.
        val crashes = mutableListOf<Throwable>()
        // The default handler is swapped to collect crashes from any thread, and restored in
        // finally so later tests keep the original.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            url.setText(StubServer.url)
            a.view<View>(R.id.serverCheck).performClick()
            // The activity is destroyed while the check is still running.
            c.pause().stop().destroy()
            settle()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun analyzeLooksUpEveryMarkingOnTheServer() {
        val m = launch().scanModel()
        // The markings are comma-separated and mixed in case; the results keep their order and
        // come back upper-cased.
        m.setMarking("NE555, lm358")
        m.analyze(app)
        waitFor("the analysis") { m.result.value != null }
        val results = m.result.value!!.results
        assertEquals(listOf("NE555", "LM358"), results.map { it.name })
        assertEquals("DIP-8" to "таймер Texas Instruments", results[0].packageType to results[0].description)
    }
}
