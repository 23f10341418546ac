package ru.dalveza.componentid.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import ru.dalveza.componentid.R
import ru.dalveza.componentid.databinding.ActivityMainBinding

/**
 * Главный экран: тулбар и четыре вкладки — фото, анкета, корпуса, настройки.
 * Открывает сохранённый поиск из истории или из уведомления о готовом поиске.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /** The same instance that the fragments get from activityViewModels. */
    private val scanViewModel: ScanViewModel by viewModels()

    private val tabTitles = listOf(
        R.string.tab_scan, R.string.tab_questionnaire, R.string.tab_packages, R.string.tab_settings
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // ScanFragment switches to index 1 after a recognition, so the order is fixed.
        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = tabTitles.size
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> ScanFragment()
                1 -> QuestionnaireFragment()
                2 -> PackageCatalogFragment()
                else -> SettingsFragment()
            }
        }
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.setText(tabTitles[position])
        }.attach()

        if (!openFromIntent(intent)) scanViewModel.restoreLast(this)

        // Без разрешения сервис поиска не сможет показать уведомления (Android 13+).
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    /** The done notification reopens this singleTop activity with the search id. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openFromIntent(intent)
    }

    /** Открыть поиск из истории: анкета и результаты во вкладке 1. */
    fun openSearch(id: String) {
        scanViewModel.loadFromStore(this, id)
        binding.viewPager.currentItem = 1
    }

    private fun openFromIntent(intent: Intent?): Boolean {
        val id = intent?.getStringExtra(SearchService.EXTRA_SEARCH_ID) ?: return false
        openSearch(id)
        return true
    }
}
