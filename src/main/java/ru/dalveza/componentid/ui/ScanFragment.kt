/*
 * Runs a component-scan screen. A photo can come from the camera, the gallery or the crop screen,
 * and it is stored in the activity-scoped ScanViewModel. The view observes that model to show the
 * preview, progress, recognition state and result list. A camera shot goes through a permission
 * check, then a new file whose URI is handed to the camera app. On success, that file becomes the
 * current photo and cropping opens at once, and a crop result replaces the photo with the cropped
 * file. Result launchers are created as properties, so they are registered before the fragment
 * starts, as the Activity Result API requires.
 */
package ru.dalveza.componentid.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2
import java.io.File
import ru.dalveza.componentid.R
import ru.dalveza.componentid.data.model.PhotoView
import ru.dalveza.componentid.databinding.FragmentScanBinding
import ru.dalveza.componentid.util.PhotoUtils

/**
 * Экран сканирования: камера/галерея -> фото -> распознавание -> список
 * найденных компонентов.
 */
class ScanFragment : Fragment() {

    /**
     * Holds the binding only between onCreateView and onDestroyView. The binding getter throws if
     * it is used outside that window.
     */
    private var _binding: FragmentScanBinding? = null
    private val binding get() = _binding!!

    /**
     * The model is scoped to the host activity, so the photo and results outlive this fragment's
     * view.
     */
    private val viewModel: ScanViewModel by activityViewModels()

    /**
     * Remembers the file given to the camera, because the capture result carries no path. It is
     * held only in memory.
     */
    private var pendingPhotoFile: File? = null

    private val takePicture = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // A successful result with no pending file is ignored.
            val file = pendingPhotoFile ?: return@registerForActivityResult
            val uri = PhotoUtils.uriForFile(requireContext(), file)
            viewModel.setPhoto(uri)
            // openCrop reads the photo back from the view model and launches CropActivity with it.
            openCrop()   // сразу предлагаем выделить зону компонента
        }
    }

    private fun openCrop() {
        val uri = viewModel.photoUri.value    // если есть — стартуем с него
        if (uri == null) {
            toast("Сначала сделайте фото")
            return
        }
        val intent = Intent(requireContext(), CropActivity::class.java)
            .putExtra(CropActivity.EXTRA_URI, uri.toString())
        // cropPhoto is declared below, but it is read only when this runs, after construction, so
        // declaration order does not matter here.
        cropPhoto.launch(intent)
    }

    /**
     * If the user denies the permission, the screen hint is shown instead of opening the camera.
     */
    private val requestCameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) launchCamera() else toast(getString(R.string.scan_hint))
    }

    private val cropPhoto = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // CropActivity returns a file system path in EXTRA_OUT, which is wrapped with
            // Uri.fromFile. A missing extra leaves the current photo unchanged.
            val path = result.data?.getStringExtra(CropActivity.EXTRA_OUT) ?: return@registerForActivityResult
            viewModel.setPhoto(Uri.fromFile(File(path)))
        }
    }

    /**
     * GetContent yields null when the picker is cancelled, and then nothing changes.
     */
    private val pickFromGallery = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) viewModel.setPhoto(uri)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentScanBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnTakePhoto.setOnClickListener {
            ensureCameraAndShoot()
        }

        binding.btnPickGallery.setOnClickListener {
            pickFromGallery.launch("image/*")
        }

        binding.btnCrop.setOnClickListener { openCrop() }

        // Спиннер ракурса: как снято фото.
        val views = listOf(
            PhotoView.TOP to getString(R.string.photo_view_top),
            PhotoView.BOTTOM to getString(R.string.photo_view_bottom),
            PhotoView.SIDE to getString(R.string.photo_view_side)
        )
        // Labels and enum values come from the same list, so a spinner position maps straight back
        // to a PhotoView.
        binding.spinnerPhotoView.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            views.map { it.second }
        )
        binding.spinnerPhotoView.setSelection(0)  // по умолчанию — Сверху
        binding.spinnerPhotoView.onItemSelectedListener =
            object : android.widget.AdapterView.OnItemSelectedListener {
                // pos indexes views directly; for example, pos 2 gives PhotoView.SIDE.
                override fun onItemSelected(
                    parent: android.widget.AdapterView<*>?,
                    v: View?, pos: Int, id: Long
                ) { viewModel.setPhotoView(views[pos].first) }

                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
            }

        // Превью
        viewModel.photoUri.observe(viewLifecycleOwner) { uri ->
            if (uri != null) {
                binding.imagePreview.setImageURI(uri)
                binding.tvPhotoState.text = getString(R.string.photo_selected)
            } else {
                binding.imagePreview.setImageDrawable(null)
                binding.tvPhotoState.text = getString(R.string.no_photo)
            }
        }

        // Прогресс
        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            binding.progress.visibility = if (loading) View.VISIBLE else View.GONE
        }

        // Распознавание фото — по сообщению переходим на вторую вкладку
        binding.btnRecognize.setOnClickListener {
            // The same empty-photo check as openCrop, repeated before recognition.
            val uri = viewModel.photoUri.value
            if (uri == null) { toast("Сначала сделайте фото"); return@setOnClickListener }
            viewModel.recognizePhoto(requireContext())
        }
        viewModel.recognizing.observe(viewLifecycleOwner) { rec ->
            binding.btnRecognize.isEnabled = !rec
            // Disabling the button while recognition runs keeps a second request from starting.
            binding.btnRecognize.text = if (rec) "Распознаю…" else "Распознать фото"
        }
        viewModel.recognizeMsg.observe(viewLifecycleOwner) { msg ->
            if (msg != null) {
                // Each non-null message switches the host's ViewPager2 to page index 1 with
                // animation. Nothing happens if the activity has no view with that id.
                binding.tvRecognizeResult.text = msg
                // перейти на вторую вкладку
                activity?.findViewById<ViewPager2>(
                    R.id.viewPager
                )?.setCurrentItem(1, true)
            }
        }

        // Список результатов
        val adapter = ResultAdapter()
        binding.resultsList.layoutManager = LinearLayoutManager(requireContext())
        binding.resultsList.adapter = adapter

        // A null response and an empty list are both treated as nothing found. The list is hidden
        // and a toast is shown.
        viewModel.result.observe(viewLifecycleOwner) { resp ->
            val items = resp?.results ?: emptyList()
            if (items.isEmpty()) {
                binding.tvResultTitle.visibility = View.GONE
                binding.resultsList.visibility = View.GONE
                Toast.makeText(requireContext(), getString(R.string.scan_nothing_found), Toast.LENGTH_SHORT).show()
            } else {
                binding.tvResultTitle.visibility = View.VISIBLE
                binding.tvResultTitle.text = getString(R.string.result_found_count, items.size)
                binding.resultsList.visibility = View.VISIBLE
                // Each result becomes a display item. For example, confidence 0.873 gives
                // "уверенность 87%" because toInt truncates, and a null packageType becomes an
                // empty string.
                adapter.submit(items.map {
                    ResultAdapter.Item(
                        name = it.name,
                        meta = "уверенность ${(it.confidence * 100).toInt()}% · ${it.source}",
                        query = it.name,
                        packageName = it.packageType ?: "",
                        function = it.description
                    )
                })
                Toast.makeText(requireContext(), getString(R.string.scan_found_toast, items.size), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Проверяет разрешение камеры. Если уже дано — сразу камера,
     *  иначе запрашивает его. */
    private fun ensureCameraAndShoot() {
        // Checks the permission first, so the system dialog appears only when it is not yet
        // granted.
        val granted = ContextCompat.checkSelfPermission(
            requireContext(), Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) launchCamera()
        else requestCameraPermission.launch(Manifest.permission.CAMERA)
    }

    private fun launchCamera() {
        try {
            // File creation or the launch may throw. Either failure is caught below and reported
            // as a toast.
            val file = PhotoUtils.createPhotoFile(requireContext())
            pendingPhotoFile = file
            val uri = PhotoUtils.uriForFile(requireContext(), file)

            // The grant flags let the camera app read and write the content URI it is given as
            // EXTRA_OUTPUT.
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            takePicture.launch(intent)
        } catch (e: Exception) {
            toast("Камера недоступна: ${e.message}")
        }
    }

    private fun toast(msg: String) =
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()

    /**
     * Clearing the binding drops references to the destroyed views while the fragment instance
     * itself may live on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
