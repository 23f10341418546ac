package ru.dalveza.componentid

import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.dalveza.componentid.data.PackageRepository
import ru.dalveza.componentid.ui.MainActivity

/**
 * Starts the app the way its host starts it here: Robolectric launches MainActivity as the launcher
 * does, and this prints what the first screen shows. Not a test (surefire's default includes skip it):
 *
 *     mvn test -Dtest=StartApp [-Dserver=http://127.0.0.1:8765]
 *
 * With -Dserver the URL is first stored as the Settings tab's Save stores it, and the Packages tab's
 * status line shows what the server sent.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = System.getProperty("server")
        if (server != null) PackageRepository(app).baseUrl = server
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val tabs = a.view<TabLayout>(R.id.tabLayout)
        println("Toolbar: ${a.supportActionBar?.title}")
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text!! })
        println("Scan tab: " + listOf(R.id.btnTakePhoto, R.id.btnPickGallery, R.id.tvPhotoState, R.id.btnRecognize)
            .joinToString(" | ") { a.view<TextView>(it).text })
        if (server != null) {
            a.showTab(2)
            val status = a.view<TextView>(R.id.packageStatus)
            waitFor("the catalog") { a.view<android.view.View>(R.id.pkgProgress).visibility != android.view.View.VISIBLE }
            println("Packages tab: ${status.text}")
        }
    }
}
