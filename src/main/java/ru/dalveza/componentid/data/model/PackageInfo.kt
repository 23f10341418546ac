/*
 * Holds one package's optional attributes and formats its size and pin count for display.
 */
package ru.dalveza.componentid.data.model

data class PackageInfo(
    val id: Int,
    val name: String,
    val category: String? = null,
    val hasLeads: Boolean? = null,
    val ballsUnderneath: Boolean? = null,
    val pinCountMin: Int? = null,
    val pinCountMax: Int? = null,
    val pinLayout: String? = null,
    val sizeLmm: Double? = null,
    val sizeWmm: Double? = null,
    val sizeHmm: Double? = null,
    val pitchMm: Double? = null,
    val confidence: Double? = null,
    val imgCount: Int = 0
) {
    /**
     * Both L and W give "4.9×3.9"; L alone gives "4.9"; otherwise the text is empty.
     */
    val sizeText: String get() = buildString {
        if (sizeLmm != null && sizeWmm != null) append("$sizeLmm×$sizeWmm")
        else if (sizeLmm != null) append(sizeLmm)
    }
    /**
     * Min 8 and max 16 give "8–16"; an equal or null max shows min alone; a null min gives "—".
     */
    val pinsText: String get() =
        if (pinCountMin != null && pinCountMax != null && pinCountMin != pinCountMax) "$pinCountMin–$pinCountMax"
        else pinCountMin?.toString() ?: "—"
}
