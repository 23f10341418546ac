/*
 * Collects a description of an electronic component's package (package type, leads, lead sides,
 * size, pin count, marking, block type, notes) into the activity-scoped ScanViewModel and shows
 * the search results held there. Text fields are bound both ways. A TextWatcher pushes each edit
 * into the view model, and LiveData observers write values back only when they differ from what is
 * on screen, so the two directions do not feed each other endlessly. Submit stores a pending
 * search through LocalSearchStore and starts SearchService, and the list is redrawn from the view
 * model's result value. The analogs button queries PackageRepository in the view's coroutine scope
 * and shows the matches in a dialog.
 */
package ru.dalveza.componentid.ui

import android.content.BroadcastReceiver
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.coroutines.launch

import ru.dalveza.componentid.R
import ru.dalveza.componentid.data.AnalogCandidate
import ru.dalveza.componentid.data.LocalSearchStore
import ru.dalveza.componentid.data.PackageRepository
import ru.dalveza.componentid.data.analogs
import ru.dalveza.componentid.data.model.IdentificationResponse
import ru.dalveza.componentid.databinding.FragmentQuestionnaireBinding

/**
 * Фрагмент ввода данных корпуса и отображения результатов поиска.
 */
class QuestionnaireFragment : Fragment() {

    /**
     * Scoped to the host activity, so the entered values outlive this fragment's view and are
     * shared with anything else in the same activity that uses ScanViewModel.
     */
    private val viewModel: ScanViewModel by activityViewModels()
    private var _binding: FragmentQuestionnaireBinding? = null
    /**
     * Throws if read outside the span from onCreateView to onDestroyView. Every listener, observer
     * and coroutine below relies on running only while the view exists.
     */
    private val binding get() = _binding!!
    /**
     * Unregistered from LocalBroadcastManager in onDestroyView when it is non-null.
     */
    private var resultReceiver: BroadcastReceiver? = null

    /**
     * Each pair holds the value stored in the view model and the label shown in the spinner. The
     * first entry stores an empty value, so choosing the dash clears the package type. The DPAK
     * entry is the only one whose label differs from its value.
     */
    private val packageTypes = listOf(
        "" to "—",
        "DIP/PDIP" to "DIP/PDIP",
        "SOIC/SOP" to "SOIC/SOP",
        "TSSOP/SSOP" to "TSSOP/SSOP",
        "QFP" to "QFP",
        "TQFP" to "TQFP",
        "LQFP" to "LQFP",
        "SOT-23/89" to "SOT-23/89",
        "TO-220/247" to "TO-220/247",
        "DPAK/D2PAK (TO-252/263)" to "DPAK/D2PAK",
        "QFN/VQFN" to "QFN/VQFN",
        "DFN/VDFN" to "DFN/VDFN",
        "LGA" to "LGA",
        "BGA" to "BGA",
        "WLCSP" to "WLCSP"
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned root to the
        // container itself.
        _binding = FragmentQuestionnaireBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each setup call fills its fields from the current view-model values before attaching
        // watchers, and the observers that write back are registered only afterwards in
        // setupTextFields.
        setupPackageSpinner()
        setupLeadRadios()
        setupSizeFields()
        setupPinCount()
        // Фото
        viewModel.photoUri.observe(viewLifecycleOwner) { uri ->
            if (uri != null) {
                // The preview is nullable in the binding, so a layout without that view skips the
                // whole block.
                binding.qImagePreview?.apply {
                    visibility = View.VISIBLE
                    binding.qImageHint.visibility = View.VISIBLE
                    binding.qImageHint.text = getString(R.string.q_image_hint)
                    // A URI that cannot be decoded is ignored, and the preview and hint stay
                    // visible.
                    try { setImageURI(uri) } catch (_: Exception) {}
                }
            } else {
                binding.qImagePreview?.let {
                    it.visibility = View.GONE
                    binding.qImageHint.visibility = View.GONE
                }
            }
        }
        setupTextFields()
        setupActions()
        observeResult()
    }

    private fun setupPackageSpinner() {
        binding.spinnerPackageType.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            packageTypes.map { it.second }
        )
        binding.spinnerPackageType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes packageTypes directly, because the adapter was built from
                // the same list in the same order.
                viewModel.setPackageType(packageTypes[position].first)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupLeadRadios() {
        // Only the two known ids are handled. Any other id, such as -1 when the group is cleared,
        // leaves the view-model value unchanged.
        binding.rgHasLeads.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rbHasLeadsYes -> viewModel.setHasLeads(true)
                R.id.rbHasLeadsNo -> viewModel.setHasLeads(false)
            }
        }
        binding.rgLeadSides.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rbSides2 -> viewModel.setLeadSides(2)
                R.id.rbSides4 -> viewModel.setLeadSides(4)
            }
        }
    }

    private fun setupSizeFields() {
        bindText(binding.etSizeL, { viewModel.setSizeL(it) }, { viewModel.sizeL.value.orEmpty() })
        bindText(binding.etSizeW, { viewModel.setSizeW(it) }, { viewModel.sizeW.value.orEmpty() })
    }

    private fun setupPinCount() {
        // Text that is empty, non-numeric or too large for an Int parses to null, which clears the
        // pin count.
        bindText(
            binding.etPinCount,
            { viewModel.setPinCount(it.toIntOrNull()) },
            { viewModel.pinCount.value?.toString().orEmpty() }
        )
    }

    private fun setupTextFields() {
        bindText(binding.etMarking, { viewModel.setMarking(it) }, { viewModel.marking.value.orEmpty() })
        bindText(binding.etBlockType, { viewModel.setBlockType(it) }, { viewModel.blockType.value.orEmpty() })
        bindText(binding.etNotes, { viewModel.setNotes(it) }, { viewModel.notes.value.orEmpty() })

        // Двустороннее связывание
        observeText(binding.etMarking, viewModel.marking)
        // These observers pair with the watchers from bindText. setText fires the watcher, which
        // sets the view model, which calls the observer again. The equality check ends that cycle
        // and avoids resetting the cursor on every keystroke.
        observeText(binding.etSizeL, viewModel.sizeL)
        observeText(binding.etSizeW, viewModel.sizeW)
        observeText(binding.etBlockType, viewModel.blockType)
        observeText(binding.etNotes, viewModel.notes)

        // Compared as text. If the view model keeps the parsed Int, typing "08" stores 8, the
        // observer sees "8" differ from "08", and the field is rewritten to "8".
        viewModel.pinCount.observe(viewLifecycleOwner) { value ->
            val txt = value?.toString().orEmpty()
            if (binding.etPinCount.text.toString() != txt) binding.etPinCount.setText(txt)
        }

        // A null or blank value leaves the spinner where it is. setSelection fires onItemSelected,
        // which writes the entry's stored value back. A stored "sot" therefore selects SOT-23/89
        // and is replaced by "SOT-23/89".
        viewModel.packageType.observe(viewLifecycleOwner) { value ->
            if (!value.isNullOrBlank()) {
                // This matches the stored value against the displayed labels as a substring, or
                // against an entry's own value where its label is shorter (DPAK/D2PAK), and the
                // first hit wins. "QFP" therefore selects the plain QFP entry, which comes
                // before TQFP and LQFP. Keep shorter names ahead of the longer labels that contain
                // them.
                val idx = (0 until binding.spinnerPackageType.adapter?.count.orZero()).firstOrNull {
                    val item = binding.spinnerPackageType.getItemAtPosition(it).toString()
                    item.contains(value, ignoreCase = true) || packageTypes[it].first == value
                }
                if (idx != null) binding.spinnerPackageType.setSelection(idx)
            }
        }
    }

    private fun Int?.orZero(): Int = this ?: 0

    private fun setupActions() {
        // Reads the values from the view model rather than from the widgets. The watchers keep
        // both in step.
        binding.btnSubmit.setOnClickListener {
            val marking = viewModel.marking.value.orEmpty()
            val pkg = viewModel.packageType.value.orEmpty()
            Log.i("ChipID", "btnSubmit: marking='$marking' pkg='$pkg'")
            // A blank marking stops here with only a log line and no message to the user.
            if (marking.isBlank()) return@setOnClickListener

            viewModel.setLoading(true)
            // Setting loading before clearing means the buttons switch to the busy state before
            // the old results are dropped.
            viewModel.clearResults()

            // Сохраняем ожидающий поиск и запускаем сервис поиска
            val searchId = LocalSearchStore.savePending(
                requireContext(), marking, pkg,
                viewModel.pinCount.value,
                viewModel.sizeL.value ?: "",
                viewModel.sizeW.value ?: "",
                viewModel.blockType.value ?: "",
                viewModel.notes.value ?: "",
                viewModel.photoUri.value?.toString() ?: ""
            )
            // The id returned by the store is recorded in the view model and also handed to the
            // service.
            viewModel.setCurrentSearchId(searchId)
            SearchService.startComponent(requireContext(), marking, pkg, searchId)
            Log.i("ChipID", "SearchService.startComponent вызван id=$searchId")
        }
        binding.btnAnalogs.setOnClickListener {
            val marking = viewModel.marking.value.orEmpty()
            if (marking.isBlank()) {
                Toast.makeText(requireContext(), "Сначала укажи маркировку", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val pkg = viewModel.packageType.value.orEmpty()
            // The button is disabled while the request runs, which blocks repeat taps, and
            // restored when a Result comes back, whether it succeeded or failed.
            binding.btnAnalogs.isEnabled = false
            binding.btnAnalogs.text = "Ищу аналоги…"
            // Tied to the view lifecycle, so the coroutine is cancelled when the view is destroyed
            // and does not touch a cleared binding afterwards.
            viewLifecycleOwner.lifecycleScope.launch {
                val repo = PackageRepository(requireContext())
                val res = repo.analogs(marking, pkg)
                binding.btnAnalogs.isEnabled = true
                binding.btnAnalogs.text = getString(R.string.btn_analogs)
                res.onSuccess { showAnalogs(marking, it) }
                    .onFailure {
                        Toast.makeText(
                            requireContext(),
                            "Ошибка поиска аналогов: ${it.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
            }
        }
        binding.btnAskCommunity.setOnClickListener { viewModel.askCommunity() }

        // A single observer drives the submit and cancel buttons, so any code that sets loading
        // updates both.
        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            binding.btnSubmit.isEnabled = !loading
            binding.btnSubmit.text = if (loading) "⏳ Ищу…" else getString(R.string.btn_submit_questionnaire)
            binding.btnCancelSearch.visibility = if (loading) View.VISIBLE else View.GONE
        }

        binding.btnCancelSearch.setOnClickListener {
            // Loading is reset here at once, without waiting for any notice from the service.
            SearchService.cancel(requireContext())
            viewModel.setLoading(false)
            Toast.makeText(requireContext(), getString(R.string.search_cancelled), Toast.LENGTH_SHORT).show()
        }
    }

    private fun observeResult() {
        // Адаптер списка кандидатов
        val adapter = ResultAdapter()
        binding.qResultsList.layoutManager = LinearLayoutManager(requireContext())
        binding.qResultsList.adapter = adapter

        // A null response hides everything. An empty list shows the no-data text. A non-empty list
        // fills the adapter and shows a count.
        viewModel.result.observe(viewLifecycleOwner) { resp ->
            when {
                resp == null -> {
                    binding.tvResult.text = ""
                    binding.qResultsList.visibility = View.GONE
                    binding.btnAskCommunity.visibility = View.GONE
                    binding.btnAnalogs.visibility = View.GONE
                }
                resp.results.isEmpty() -> {
                    binding.tvResult.text = getString(R.string.result_no_data)
                    binding.qResultsList.visibility = View.GONE
                    binding.btnAskCommunity.visibility = View.GONE
                    // Analogs can still be looked up with no matches, but only when a marking has
                    // been entered.
                    binding.btnAnalogs.visibility = if (viewModel.marking.value.orEmpty().isNotBlank()) View.VISIBLE else View.GONE
                }
                else -> {
                    binding.tvResult.text = "✅ " + getString(R.string.result_title) + ": " +
                        getString(R.string.result_count_detail, resp.results.size)
                    binding.qResultsList.visibility = View.VISIBLE
                    val items = resp.results.map { r ->
                        val meta = getString(R.string.result_meta,
                            (r.confidence * 100).toInt(), r.source)
                        ResultAdapter.Item(
                            r.name,
                            meta,
                            r.name,
                            r.packageType.orEmpty(),
                            r.description
                        )
                    }
                    adapter.submit(items)
                    // The community button appears only when the response allows it.
                    binding.btnAskCommunity.visibility = if (resp.canAskCommunity) View.VISIBLE else View.GONE
                    binding.btnAnalogs.visibility = View.VISIBLE
                    Toast.makeText(requireContext(),
                        getString(R.string.result_found_count, resp.results.size),
                        Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ===== Вспомогательные методы =====

    private fun bindText(view: EditText, onChanged: (String) -> Unit, initial: () -> String) {
        // The initial text is set before the watcher is attached, so filling the field does not
        // echo back into the view model.
        view.setText(initial())
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                onChanged(s?.toString().orEmpty())
            }
        })
    }

    private fun observeText(view: EditText, live: LiveData<String>) {
        live.observe(viewLifecycleOwner) { value ->
            val txt = view.text.toString()
            // A null value counts as empty text, so a null next to an empty field causes no
            // setText.
            if (txt != (value ?: "")) view.setText(value ?: "")
        }
    }

    /**
     * An empty list gets a short "nothing found" dialog and returns before any text is built.
     */
    private fun showAnalogs(marking: String, items: List<AnalogCandidate>) {
        if (items.isEmpty()) {
            AlertDialog.Builder(requireContext())
                .setTitle("Аналоги: $marking")
                .setMessage("Ничего не найдено")
                .setPositiveButton("OK", null)
                .show()
            return
        }
        val sb = StringBuilder()
        items.forEach { c ->
            sb.append("• ").append(c.partNumber)
            // The package name in brackets is added only when it is not blank.
            if (c.packageName.isNotBlank()) sb.append(" (").append(c.packageName).append(")")
            sb.append("\n   ").append(c.relation)
            // The percent is truncated the same way as in the results list. For example, 0.95 with
            // verified true shows as "95% • проверено".
            sb.append(", ").append((c.confidence * 100).toInt()).append("%")
            if (c.verified) sb.append(" • проверено")
            sb.append("\n")
            // Notes go on their own indented line, and a blank line separates candidates.
            if (c.notes.isNotBlank()) sb.append("   ").append(c.notes).append("\n")
            sb.append("\n")
        }
        // trim removes the blank line left after the last candidate.
        AlertDialog.Builder(requireContext())
            .setTitle("Аналоги: $marking")
            .setMessage(sb.toString().trim())
            .setPositiveButton("OK", null)
            .show()
    }

    @Suppress("unused")
    private fun buildResultText(resp: IdentificationResponse): String = buildString {
        appendLine(getString(R.string.result_title))
        appendLine()
        resp.results.forEach { r ->
            appendLine("• ${r.name} — ${getString(R.string.result_confidence)}: ${(r.confidence * 100).toInt()}%")
            appendLine("   ${r.description}")
            appendLine()
        }
        if (resp.followUpQuestions.isNotEmpty()) {
            appendLine(getString(R.string.result_followups))
            resp.followUpQuestions.forEach { q -> appendLine("   ? ${q.text}") }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        resultReceiver?.let {
            // Any failure during unregistering is caught and ignored, so view teardown goes on.
            runCatching { LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it) }
        }
        // Dropping the binding releases the view tree. Any later read of binding throws.
        _binding = null
    }
}
