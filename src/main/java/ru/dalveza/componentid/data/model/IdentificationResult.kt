/*
 * Immutable identification record: name, description and confidence are required, while the four
 * remaining fields default to null.
 */
package ru.dalveza.componentid.data.model

data class IdentificationResult(
    val name: String,
    val description: String,
    val confidence: Double,
    val packageType: String? = null,
    val pinCount: Int? = null,
    val datasheetUrl: String? = null,
    val source: String? = null
)
