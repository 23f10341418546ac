package ru.dalveza.componentid

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.dalveza.componentid.ui.MainActivity
import ru.dalveza.componentid.ui.ScanViewModel

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

/** Runs the main looper until [cond] holds: network replies and service work land on it. */
fun waitFor(what: String, seconds: Int = 15, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        idleFor(50)
        if (cond()) return
        Thread.sleep(50)
    }
    fail("timed out waiting for $what")
}

/** Runs the main looper for [ms] of real time, for replies that must not change anything. */
fun settle(ms: Long = 1000) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) { idleFor(50); Thread.sleep(50) }
}

fun MainActivity.showTab(i: Int) {
    findViewById<ViewPager2>(R.id.viewPager)!!.setCurrentItem(i, false)
    idle()
}

fun MainActivity.scanModel() = ViewModelProvider(this).get(ScanViewModel::class.java)

fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id) ?: error("no view ${resources.getResourceName(id)}")

/** The server stand-in (stubs/server.py), started once on a free port. */
object StubServer {
    val url: String by lazy {
        val p = ProcessBuilder("python3", "stubs/server.py", "--port", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        p.inputStream.bufferedReader().readLine().removePrefix("Serving on ")
    }
}

/** A 320×320 JPEG that reads "NE555", as a photo file of the app's. */
fun photoFile(): java.io.File = java.io.File(app.filesDir, "ne555.jpg").apply {
    writeBytes(StubServer::class.java.getResourceAsStream("/ne555.jpg")!!.readBytes())
}

fun launch(intent: android.content.Intent? = null): MainActivity = start(intent).get()

/** Starts MainActivity as the launcher does, its server URL set to the stand-in's. */
fun start(intent: android.content.Intent? = null): org.robolectric.android.controller.ActivityController<MainActivity> {
    // What a process keeps across tests: the form cache, the search log and the result bus.
    ScanViewModel.saveCache(emptyMap())
    ru.dalveza.componentid.data.SearchLog.clear()
    ru.dalveza.componentid.data.SearchResultBus.clear()
    idle()
    // Lifecycle's AndroidViewModelFactory keeps the first Application it is given; each test has its own.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    ru.dalveza.componentid.data.PackageRepository(app).baseUrl = StubServer.url
    return org.robolectric.Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

/**
 * Robolectric's own AbsSpinner shadow calls onItemSelected on every setSelection, even for the item
 * already selected; a device calls it on a change only, after layout. This shadow keeps the
 * framework's code (robolectric.properties names it).
 */
@org.robolectric.annotation.Implements(android.widget.AbsSpinner::class)
class FrameworkSpinnerShadow : org.robolectric.shadows.ShadowAdapterView<android.widget.SpinnerAdapter>()

/**
 * Robolectric's ImageDecoder gives no decoder for a photo file, so ImageView.setImageURI throws; a
 * device shows the photo. This shows it as BitmapFactory decodes it (robolectric.properties names it).
 */
@org.robolectric.annotation.Implements(android.widget.ImageView::class)
class PhotoImageViewShadow : org.robolectric.shadows.ShadowView() {
    @field:org.robolectric.annotation.RealObject
    lateinit var imageView: android.widget.ImageView

    @org.robolectric.annotation.Implementation
    protected fun setImageURI(uri: android.net.Uri?) {
        imageView.setImageBitmap(uri?.let { imageView.context.contentResolver.openInputStream(it) }
            ?.use { android.graphics.BitmapFactory.decodeStream(it) })
    }
}

/** A server on this machine that holds every reply until [release], then answers each with [body]. */
class HeldServer(body: String) {
    private val socket = java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())
    private val gate = java.util.concurrent.CountDownLatch(1)
    val url = "http://127.0.0.1:${socket.localPort}"
    val received = java.util.concurrent.atomic.AtomicInteger()

    init {
        kotlin.concurrent.thread(isDaemon = true) {
            while (true) socket.accept().let { s ->
                kotlin.concurrent.thread(isDaemon = true) {
                    s.use {
                        val request = it.getInputStream().bufferedReader()
                        while (!request.readLine().isNullOrEmpty()) {}
                        received.incrementAndGet()
                        gate.await()
                        val bytes = body.toByteArray()
                        it.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n" +
                            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray() + bytes)
                    }
                }
            }
        }
    }

    fun release() = gate.countDown()
}
