package ru.dalveza.componentid.data

/**
 * Локальное представление одного поиска.
 */
data class LocalSearch(
    val id: String = "",
    val createdAt: Long = 0L,
    val marking: String = "",
    val packageType: String = "",
    val pinCount: Int? = null,
    val sizeL: String = "",
    val sizeW: String = "",
    val blockType: String = "",
    val notes: String = "",
    val photoUri: String = "",
    val resultsJson: String = "",
    val resultCount: Int = 0,
    val status: String = "pending",
    val error: String? = null
)
