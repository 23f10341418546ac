package ru.dalveza.componentid.data.model

/**
 * Полная информация о корпусе компонента.
 */
data class PackageDetail(
    val id: Int,
    val name: String,
    val category: String? = null,
    val hasLeads: Boolean? = null,
    val ballsUnderneath: Boolean? = null,
    val pinCountMin: Int? = null,
    val pinCountMax: Int? = null,
    val pinLayout: String? = null,
    val bodyLmm: Double? = null,
    val bodyWmm: Double? = null,
    val bodyHmm: Double? = null,
    val overallLmm: Double? = null,
    val overallWmm: Double? = null,
    val pitchMm: Double? = null,
    val leadGapMm: Double? = null,
    val confidence: Double? = null,
    val images: List<PackageImage> = emptyList(),
    val legends: List<PackageLegend> = emptyList()
)
