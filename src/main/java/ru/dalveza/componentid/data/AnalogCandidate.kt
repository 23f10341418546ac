/*
 * Holds one analog part proposed for a component, with its confidence, verification flag and
 * datasheet link.
 */
package ru.dalveza.componentid.data

data class AnalogCandidate(
    val partNumber: String,
    val manufacturer: String,
    val packageName: String,
    val relation: String,
    val confidence: Double,
    val verified: Boolean,
    val notes: String,
    val datasheetUrl: String
)
