/*
 * Image entry held in PackageDetail.images; id and url are required, while type and manufacturer
 * default to null.
 */
package ru.dalveza.componentid.data.model

data class PackageImage(
    val id: Int,
    val url: String,
    val type: String? = null,
    val manufacturer: String? = null
)
