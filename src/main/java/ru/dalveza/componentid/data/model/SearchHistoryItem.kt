/*
 * Plain record of one search: marking, package type, result count and creation time.
 */
package ru.dalveza.componentid.data.model

data class SearchHistoryItem(
    val marking: String = "",
    val packageType: String = "",
    val resultCount: Int = 0,
    val createdAt: String = ""
)
