/*
 * Checks each screen job as MainActivity joins them: tabs, camera and gallery photos, cropping,
 * the questionnaire, results, settings, history and reopening a search from an intent. Tests seed
 * LocalSearchStore through storedSearch, launch the activity and act on its views. Started
 * activities and their results are exchanged through Robolectric's shadow activity queues. The
 * scan model the fragments share is read with scanModel(), so view state can be compared with
 * model state and with the stored record.
 */
package ru.dalveza.componentid

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.dalveza.componentid.data.LocalSearchStore
import ru.dalveza.componentid.data.PackageRepository
import ru.dalveza.componentid.data.SearchLog
import ru.dalveza.componentid.data.SearchResultBus
import ru.dalveza.componentid.data.model.IdentificationResult
import ru.dalveza.componentid.data.model.PhotoView
import ru.dalveza.componentid.ui.CropActivity
import ru.dalveza.componentid.ui.CropView
import ru.dalveza.componentid.ui.MainActivity
import ru.dalveza.componentid.ui.ScanViewModel
import ru.dalveza.componentid.ui.SearchService

/** Each screen job, through the app as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Saves a pending record with 8 pins and a 4.9×3.9 size. When a result name is given, it
     * completes the record with one DIP-8 timer result, so the record is done with a count of 1.
     */
    private fun storedSearch(marking: String, pkg: String, result: String? = null): String {
        val id = LocalSearchStore.savePending(app, marking, pkg, 8, "4.9", "3.9", "", "", "")
        if (result != null) {
            LocalSearchStore.complete(app, id, listOf(IdentificationResult(result, "таймер", 0.9, "DIP-8", source = "search")))
        }
        return id
    }

    @Test
    fun startsWithFourTabsAndEachScreenOpens() {
        val a = launch()
        assertEquals("ChipID", a.supportActionBar!!.title)
        val tabs = a.view<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Фото", "Анкета", "Корпуса", "Настройки"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // Each tab's key view is shown only once that tab is selected.
        listOf(R.id.btnTakePhoto, R.id.btnSubmit, R.id.packageList, R.id.serverUrl).forEachIndexed { i, id ->
            a.showTab(i)
            assertTrue(a.view<View>(id).isShown)
        }
    }

    @Test
    fun takePhotoWritesTheProviderFileThenOffersTheCrop() {
        // Granting the camera permission first lets the button start the camera intent at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = launch()
        a.view<View>(R.id.btnTakePhoto).performClick()
        val camera = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val out = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("ru.dalveza.componentid.fileprovider", out.authority)
        // Writes the photo bytes under filesDir at the URI's path, where the camera would write
        // them.
        File(app.filesDir, out.path!!).writeBytes(photoFile().readBytes())

        // A RESULT_OK from the camera sets that URI as the photo and then starts CropActivity with
        // the URI as a string.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(out, a.scanModel().photoUri.value)
        val crop = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(CropActivity::class.java.name, crop.component!!.className)
        assertEquals(out.toString(), crop.getStringExtra(CropActivity.EXTRA_URI))
    }

    @Test
    fun galleryPickSetsThePhoto() {
        val a = launch()
        a.view<View>(R.id.btnPickGallery).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        // The gallery pick asks for any image type through ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.action to pick.type)
        val uri = Uri.fromFile(photoFile())
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        assertEquals(uri, a.scanModel().photoUri.value)
        assertEquals("Фото выбрано", a.view<TextView>(R.id.tvPhotoState).text.toString())
    }

    @Test
    fun cropWithADraggedCornerBecomesThePhoto() {
        val a = launch()
        val photo = Uri.fromFile(photoFile())
        a.scanModel().setPhoto(photo)
        a.view<View>(R.id.btnCrop).performClick()
        val request = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(photo.toString(), request.getStringExtra(CropActivity.EXTRA_URI))

        val crop = Robolectric.buildActivity(CropActivity::class.java, request).setup().get()
        idle()
        val view = crop.findViewById<CropView>(R.id.cropView)!!
        // The frame starts as the middle 60% of the fitted image; its top-left corner is dragged 30 px in.
        val side = minOf(view.width, view.height) * 0.6f
        val x = (view.width - side) / 2f
        val y = (view.height - side) / 2f
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 30f, MotionEvent.ACTION_UP to 30f).forEach { (action, d) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x + d, y + d, 0))
        }
        crop.findViewById<Button>(R.id.cropApply)!!.performClick()

        val result = shadowOf(crop)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val path = result.resultIntent.getStringExtra(CropActivity.EXTRA_OUT)!!
        // View pixels are turned into bitmap pixels by the shorter view side over 320. For a
        // 640-pixel shorter side, side is 384 and scale is 2, so the cropped width is about
        // (384-30)/2 = 177, with 2 pixels of slack.
        val scale = minOf(view.width, view.height) / 320f
        assertEquals(((side - 30) / scale).toDouble(), BitmapFactory.decodeFile(path).width.toDouble(), 2.0)
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, result.resultIntent)
        idle()
        assertEquals(Uri.fromFile(File(path)), a.scanModel().photoUri.value)
    }

    @Test
    fun photoViewSpinnerSetsTheModelAndOutlivesIt() {
        val a = launch()
        // Position 2 is SIDE. A fresh ScanViewModel also reads SIDE, so the choice is kept outside
        // the model instance.
        a.view<Spinner>(R.id.spinnerPhotoView).setSelection(2)
        idle()
        assertEquals(PhotoView.SIDE, a.scanModel().photoView.value)
        assertEquals(PhotoView.SIDE, ScanViewModel(app).photoView.value)
    }

    @Test
    fun recognizeWithoutAPhotoOnlyToasts() {
        val a = launch()
        // With no photo, recognition only shows a toast and recognizing stays false.
        a.view<View>(R.id.btnRecognize).performClick()
        idle()
        assertEquals("Сначала сделайте фото", ShadowToast.getTextOfLatestToast())
        assertEquals(false, a.scanModel().recognizing.value)
    }

    @Test
    fun resultRowsShareAndSearchTheWeb() {
        storedSearch("NE555", "", result = "NE555")
        // With an empty form, the start restores the last search (ScanViewModel.restoreLast).
        val a = launch()
        assertEquals("Найдено: 1", a.view<TextView>(R.id.tvResultTitle).text.toString())
        val row = a.view<RecyclerView>(R.id.resultsList).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Корпус: DIP-8 · таймер", row.findViewById<TextView>(R.id.resPkg).text.toString())

        row.findViewById<View>(R.id.resShare).performClick()
        // The share goes out as a chooser whose EXTRA_INTENT is the ACTION_SEND with the result's
        // text.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Компонент: NE555\nКорпус: DIP-8\nНазначение: таймер\n\nНайдено в ChipID", share.getStringExtra(Intent.EXTRA_TEXT))
        row.findViewById<View>(R.id.resWeb).performClick()
        // The web button opens a search for the component name followed by "datasheet".
        assertEquals("https://duckduckgo.com/?q=NE555+datasheet", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun questionnaireIsBoundBothWaysAndWritesTheRecord() {
        val id = storedSearch("LM358", "SOIC/SOP")
        val a = launch()
        a.showTab(1)
        // openSearch loads the record into the model and switches the pager to tab 1.
        a.openSearch(id)
        idle()
        val spinner = a.view<Spinner>(R.id.spinnerPackageType)
        assertEquals("LM358", a.view<EditText>(R.id.etMarking).text.toString())
        assertEquals("8", a.view<EditText>(R.id.etPinCount).text.toString())
        assertEquals("SOIC/SOP", spinner.selectedItem)

        // Position 3 is TSSOP/SSOP.
        spinner.setSelection(3)
        a.view<View>(R.id.rbHasLeadsYes).performClick()
        a.view<View>(R.id.rbSides4).performClick()
        a.view<EditText>(R.id.etNotes).setText("с радиатором")
        idle()
        // Edited last, so only its own setter can write it to the record.
        a.view<EditText>(R.id.etPinCount).setText("14")
        idle()
        val m = a.scanModel()
        // The edits reach both the model and the stored record, notes and pin count included.
        assertEquals(listOf("TSSOP/SSOP", true, 4, 14), listOf(m.packageType.value, m.hasLeads.value, m.leadSides.value, m.pinCount.value))
        val rec = LocalSearchStore.get(app, id)!!
        assertEquals(listOf("TSSOP/SSOP", "с радиатором", 14), listOf(rec.packageType, rec.notes, rec.pinCount))
    }

    @Test
    fun aClosedScreensModelTakesNoMoreSearchResults() {
        val c = start()
        val old = c.get().scanModel()
        // The activity is destroyed before the bus publishes a result.
        c.pause().stop().destroy()
        SearchResultBus.start("NE555")
        SearchResultBus.finish(listOf(SearchResultBus.Item("NE555")))
        idle()
        // The destroyed screen's model stays without a result.
        assertNull(old.result.value)
    }

    @Test
    fun settingsShowVersionLogAndHistory() {
        val id = storedSearch("BC847", "SOT-23/89", result = "BC847")
        val a = launch()
        SearchLog.add("12:00:00 старт поиска")
        a.showTab(3)
        // The version line and the device id come from the app and PackageRepository.
        assertEquals("Версия 1.0 (1), сборка 2026-12-17", a.view<TextView>(R.id.appVersionText).text.toString())
        assertEquals(PackageRepository(app).deviceId, a.view<TextView>(R.id.deviceIdText).text.toString())

        val log = a.view<TextView>(R.id.logText)
        // The toggle shows the log and hides it again. Clearing empties SearchLog and leaves
        // "Журнал очищен" in the view.
        a.view<View>(R.id.logToggle).performClick()
        assertEquals(View.VISIBLE to "12:00:00 старт поиска", log.visibility to log.text.toString())
        a.view<View>(R.id.logToggle).performClick()
        assertEquals(View.GONE, log.visibility)
        a.view<View>(R.id.logClear).performClick()
        assertEquals("Журнал очищен" to "", log.text.toString() to SearchLog.text())

        assertEquals("Локальная история: 1", a.view<TextView>(R.id.historyText).text.toString())
        val row = a.view<LinearLayout>(R.id.historyList).getChildAt(0) as TextView
        // A history row ends with marking, package and result count.
        assertTrue(row.text.endsWith("BC847 · SOT-23/89  → 1"))
        // A click on a history row opens that search on tab 1 with its results, and the stored
        // list stays at one record.
        row.performClick()
        idle()
        assertEquals(1, a.view<ViewPager2>(R.id.viewPager).currentItem)
        assertEquals("BC847", a.view<EditText>(R.id.etMarking).text.toString())
        assertEquals(1, a.view<RecyclerView>(R.id.qResultsList).adapter!!.itemCount)
        assertEquals(id, LocalSearchStore.list(app).single().id)
    }

    @Test
    fun doneNotificationIntentOpensItsSearch() {
        val first = storedSearch("NE555", "DIP/PDIP", result = "NE555")
        val second = storedSearch("TL072", "SOIC/SOP", result = "TL072")
        fun open(id: String) = Intent(app, MainActivity::class.java).putExtra(SearchService.EXTRA_SEARCH_ID, id)
        // Starting with the search id goes through openFromIntent in onCreate, so tab 1 opens with
        // that search instead of the last restored one.
        val controller = start(open(first))
        val a = controller.get()
        assertEquals(1, a.view<ViewPager2>(R.id.viewPager).currentItem)
        assertEquals("NE555", a.scanModel().marking.value)

        a.showTab(0)
        // A second intent goes through onNewIntent and switches back to tab 1 with the second
        // search.
        controller.newIntent(open(second))
        idle()
        assertEquals(1, a.view<ViewPager2>(R.id.viewPager).currentItem)
        assertEquals("TL072", a.view<EditText>(R.id.etMarking).text.toString())
    }
}
