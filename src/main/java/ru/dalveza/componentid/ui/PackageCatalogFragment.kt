/*
 * Shows a searchable list of component packages and a detail dialog for the package the user taps.
 * The fragment only wires views to a view model shared with the activity. User input calls
 * setQuery, loadNl or loadDetail, and LiveData observers for packages, loading, error and detail
 * push results back into the list, status line and dialog. A natural-language search also saves a
 * pending entry in LocalSearchStore and starts SearchService with the id it returns. The detail
 * dialog formats the package dimensions and fetches the first drawing on a background thread.
 */
package ru.dalveza.componentid.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.net.URL

import ru.dalveza.componentid.R
import ru.dalveza.componentid.data.LocalSearchStore
import ru.dalveza.componentid.data.model.PackageDetail

class PackageCatalogFragment : Fragment() {

    /**
     * Scoped to the activity, so the same instance and its LiveData values survive recreation of
     * this fragment's view.
     */
    private val viewModel: PackageCatalogViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_package_catalog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.packageList)
        val empty = view.findViewById<TextView>(R.id.packageEmpty)
        val status = view.findViewById<TextView>(R.id.packageStatus)
        val search = view.findViewById<EditText>(R.id.packageSearch)

        // A tap only requests the detail by id. The dialog opens later, from the detail observer.
        val adapter = PackageAdapter { pkg -> viewModel.loadDetail(pkg.id) }
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter

        // LiveData hands its current value to each new observer, so a non-null detail already held
        // is shown again whenever the view is recreated.
        viewModel.detail.observe(viewLifecycleOwner) { detail ->
            if (detail != null) showDetailDialog(detail)
        }

        viewModel.packages.observe(viewLifecycleOwner) { pkgs ->
            adapter.submit(pkgs)
            empty.visibility = if (pkgs.isEmpty()) View.VISIBLE else View.GONE
            status.text = getString(R.string.packages_count, pkgs.size)
        }

        val searchBtn = view.findViewById<Button>(R.id.searchBtn)
        val nlSearchBtn = view.findViewById<Button>(R.id.nlSearchBtn)
        val progress = view.findViewById<ProgressBar>(R.id.pkgProgress)
        val nlSearch = view.findViewById<EditText>(R.id.nlSearch)

        // Both search buttons stay disabled while a request runs. The searching text stays until
        // the packages or error observer overwrites the status line.
        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            searchBtn.isEnabled = !loading
            nlSearchBtn.isEnabled = !loading
            progress.visibility = if (loading) View.VISIBLE else View.GONE
            if (loading) status.text = getString(R.string.packages_searching)
        }
        viewModel.error.observe(viewLifecycleOwner) { err ->
            if (err != null) status.text = getString(R.string.error_prefix, err)
        }
        searchBtn.setOnClickListener { viewModel.setQuery(search.text.toString()) }
        // Returning true consumes every editor action, whatever its id, so any IME action key runs
        // the name search.
        search.setOnEditorActionListener { _, _, _ ->
            viewModel.setQuery(search.text.toString()); true
        }

        // Toggle between name search and natural-language search rows
        val nlMode = view.findViewById<CheckBox>(R.id.nlMode)
        val nlRow = view.findViewById<LinearLayout>(R.id.nlRow)
        val nameRow = view.findViewById<LinearLayout>(R.id.nameRow)
        // Only one of the two rows is ever visible. Checked shows the natural-language row.
        nlMode.setOnCheckedChangeListener { _, checked ->
            nlRow.visibility = if (checked) View.VISIBLE else View.GONE
            nameRow.visibility = if (checked) View.GONE else View.VISIBLE
        }
        nlSearchBtn.setOnClickListener {
            // Empty or whitespace-only input does nothing: no load, no saved entry, no service
            // start.
            if (nlSearch.text.toString().isNotBlank()) {
                val q = nlSearch.text.toString()
                viewModel.loadNl(q)
                // Apart from the query, only empty strings and a null go to savePending. The id it
                // returns is passed to startPackage.
                val searchId = LocalSearchStore.savePending(requireContext(), q, "", null, "", "", "", "", "")
                SearchService.startPackage(requireContext(), q, searchId)
            }
        }
    }

    private fun showDetailDialog(d: PackageDetail) {
        val v = layoutInflater.inflate(R.layout.dialog_package_detail, null)
        val props = v.findViewById<TextView>(R.id.detailProps)
        val img = v.findViewById<ImageView>(R.id.detailImage)
        val imgHint = v.findViewById<TextView>(R.id.detailImageHint)
        val legend = v.findViewById<TextView>(R.id.detailLegend)

        v.findViewById<TextView>(R.id.detailName).text = d.name

        val sb = StringBuilder()
        // An unknown minimum prints "?". A range is added only when the maximum differs, e.g. min
        // 8 and max 14 gives "8–14", while 8 and 8 gives "8".
        sb.append("Выводов: ${d.pinCountMin ?: "?"}")
        if (d.pinCountMax != null && d.pinCountMax != d.pinCountMin) sb.append("–${d.pinCountMax}")
        // Only an explicit true prints "есть". Null and false both print "нет".
        sb.append("\nНоги: ${if (d.hasLeads == true) "есть" else "нет"}")
        if (d.pitchMm != null) sb.append("\nPitch: ${d.pitchMm} мм")
        if (d.leadGapMm != null) sb.append("\nМежду ногами (e1): ${d.leadGapMm} мм")
        if (d.bodyLmm != null && d.bodyWmm != null) {
            // Height is optional. For example, 4.9, 3.9 and null give "4.9 × 3.9 мм", and a height
            // of 1.5 appends " × 1.5".
            sb.append("\nТело: ${d.bodyLmm} × ${d.bodyWmm}${d.bodyHmm?.let { " × $it" } ?: ""} мм")
        }
        if (d.overallLmm != null) {
            sb.append("\nГабарит: ${d.overallLmm} × ${d.overallWmm} мм")
        }
        props.text = sb.toString()

        if (d.legends.isNotEmpty()) {
            legend.text = getString(R.string.legend_title) + ": " +
                d.legends.joinToString(", ") { "${it.letter}=${it.dimensionType ?: it.meaning ?: "?"}" }
        } else {
            legend.text = ""
        }

        if (d.images.isNotEmpty()) {
            val url = d.images.first().url
            imgHint.text = getString(R.string.drawing_loading)
            // Only the first image is used. The blocking stream read runs off the main thread.
            Thread {
                try {
                    val bmp = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                    // decodeStream returns null for data it cannot decode, and then the hint keeps
                    // its loading text. isAdded keeps requireActivity from throwing once the
                    // fragment is detached.
                    if (bmp != null && isAdded) {
                        requireActivity().runOnUiThread {
                            img.setImageBitmap(bmp)
                            imgHint.text = getString(R.string.drawing_label, d.images.first().manufacturer ?: "")
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, whether from the network, the URL or decoding, shows the
                    // failure text, but only while the fragment is still added.
                    if (isAdded) requireActivity().runOnUiThread {
                        imgHint.text = getString(R.string.drawing_load_failed)
                    }
                }
            }.start()
        } else {
            imgHint.text = getString(R.string.drawing_unavailable)
        }

        val dlg = AlertDialog.Builder(requireContext()).setView(v).create()
        // The custom layout has no dialog buttons, so this button is the layout's own way to
        // dismiss.
        v.findViewById<Button>(R.id.detailClose).setOnClickListener { dlg.dismiss() }
        dlg.show()
    }
}
