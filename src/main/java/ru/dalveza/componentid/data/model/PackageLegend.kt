package ru.dalveza.componentid.data.model

/** Расшифровка буквы в обозначении типа корпуса. */
data class PackageLegend(
    /** Буква, как в обозначении корпуса. */
    val letter: String,
    val meaning: String? = null,
    val dimensionType: String? = null,
    val includesLeads: Boolean? = null
)
