/*
 * Carries one recognition result, every field optional: marking texts, other lines, form, pin
 * count, package guess and notes.
 */
package ru.dalveza.componentid.data.model

data class RecognizeResult(
    val marking: String? = null,
    val markings: List<String> = emptyList(),
    val otherLines: List<String> = emptyList(),
    val form: String? = null,
    val pinCount: Int? = null,
    val packageGuess: String? = null,
    val leadSides: String? = null,
    val notes: String? = null
)
