/*
 * Settings screen that shows and saves the server base URL kept in the activity-scoped view model,
 * and shows the device id and a version string. It also lists stored local search records, and
 * tapping one asks MainActivity to reopen that search. A toggle shows or hides the shared search
 * log, and another button clears it. A connection check calls ensureRegistered first, then sends
 * one small authenticated request on the IO dispatcher and writes the outcome into the status
 * label on the main thread.
 */
package ru.dalveza.componentid.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalveza.componentid.R
import ru.dalveza.componentid.data.LocalSearchStore
import ru.dalveza.componentid.data.SearchLog

class SettingsFragment : Fragment() {
    /**
     * Scoped to the activity, so a baseUrl saved here is the same value other fragments of that
     * activity read.
     */
    private val viewModel: PackageCatalogViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val serverUrl = view.findViewById<EditText>(R.id.serverUrl)
        val save = view.findViewById<Button>(R.id.serverSave)
        val check = view.findViewById<Button>(R.id.serverCheck)
        val status = view.findViewById<TextView>(R.id.connStatus)
        val deviceIdText = view.findViewById<TextView>(R.id.deviceIdText)

        serverUrl.setText(viewModel.baseUrl)
        deviceIdText.text = viewModel.getDeviceId()
        val verText = view.findViewById<TextView>(R.id.appVersionText)
        verText.text = getString(R.string.app_version_format,
            getString(R.string.app_version_name), getString(R.string.app_version_code),
            getString(R.string.app_build_stamp))

        // История локальных результатов поиска.
        val historyText = view.findViewById<TextView>(R.id.historyText)
        val historyList = view.findViewById<LinearLayout>(R.id.historyList)
        // Clears the container before rebuilding, so pressing the load button again replaces rows
        // instead of duplicating them. Each record adds a text row followed by a 1-pixel divider.
        // With no records, only the empty-history message shows.
        fun renderHistory() {
            historyList.removeAllViews()
            val records = LocalSearchStore.list(requireContext())
            historyText.visibility = View.VISIBLE
            historyText.text = if (records.isEmpty()) getString(R.string.history_empty)
            else "Локальная история: ${records.size}"
            records.forEach { rec ->
                val row = TextView(requireContext()).apply {
                    // A blank marking is replaced by a placeholder, and a blank package type is
                    // left out. The result count always ends the row after an arrow.
                    text = buildString {
                        append(SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
                            .format(Date(rec.createdAt)))
                        append("  ")
                        append(rec.marking.ifBlank { "(без маркировки)" })
                        if (rec.packageType.isNotBlank()) append(" · ${rec.packageType}")
                        append("  → ${rec.resultCount}")
                    }
                    textSize = 14f
                    setTextColor(0xFF111111.toInt())
                    setPadding(10, 14, 10, 14)
                    setBackgroundColor(0xFFF2F2F2.toInt())
                    isClickable = true
                    // The safe cast means a tap does nothing when the host activity is not
                    // MainActivity.
                    setOnClickListener {
                        (activity as? MainActivity)?.openSearch(rec.id)
                    }
                }
                historyList.addView(row)
                historyList.addView(View(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1)
                    setBackgroundColor(0xFFDDDDDD.toInt())
                })
            }
        }
        view.findViewById<Button>(R.id.historyLoad).setOnClickListener { renderHistory() }
        renderHistory()

        // Журнал поиска: показать/скрыть и очистить.
        val logText = view.findViewById<TextView>(R.id.logText)
        // Log text is re-read only when the log is being shown, so each opening reflects the log
        // at that moment. A blank log shows the empty-log string instead.
        view.findViewById<Button>(R.id.logToggle).setOnClickListener {
            if (logText.visibility == View.VISIBLE) logText.visibility = View.GONE
            else {
                logText.text = SearchLog.text().ifBlank { getString(R.string.log_empty) }
                logText.visibility = View.VISIBLE
            }
        }
        // Clearing replaces the text but does not change visibility, so a hidden log stays hidden.
        view.findViewById<Button>(R.id.logClear).setOnClickListener {
            SearchLog.clear()
            logText.text = getString(R.string.log_cleared)
        }

        save.setOnClickListener {
            viewModel.baseUrl = serverUrl.text.toString()
            Toast.makeText(requireContext(), getString(R.string.settings_saved), Toast.LENGTH_SHORT).show()
        }
        check.setOnClickListener {
            status.text = getString(R.string.settings_checking)
            val url = serverUrl.text.toString().trimEnd('/')
            // Tied to the view lifecycle, so the job is cancelled if the view is destroyed before
            // the response arrives.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                // Runs before the token is read, so a token obtained by registration can be sent
                // with this request.
                viewModel.ensureRegistered()
                val result = try {
                    val conn = URL("$url/packages/api/list?limit=1").openConnection() as HttpURLConnection
                    // Шлём device-id и, если есть, device-token.
                    conn.setRequestProperty("X-Device-ID", viewModel.getDeviceId())
                    viewModel.getDeviceToken()?.let { conn.setRequestProperty("X-Device-Token", it) }
                    conn.connectTimeout = 15000
                    conn.readTimeout = 30000
                    // Reading responseCode performs the request. Any code other than 200 is
                    // reported as is, for example 401 becomes "HTTP 401".
                    val code = conn.responseCode
                    conn.disconnect()
                    if (code == 200) "OK (200)" else "HTTP $code"
                } catch (e: Exception) {
                    e.message ?: getString(R.string.error_unknown)
                }
                // Views may only be touched on the main thread.
                withContext(Dispatchers.Main) {
                    status.text = getString(R.string.settings_status) + " $result"
                }
            }
        }
    }
}
