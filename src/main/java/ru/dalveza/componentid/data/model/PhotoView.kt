/*
 * Parses a photo view key into an enum value.
 */
package ru.dalveza.componentid.data.model

/** Вид фото (top/bottom/side). */
enum class PhotoView {
    TOP, BOTTOM, SIDE, UNKNOWN;
    companion object {
        /**
         * Matches the key against entry names ignoring case; null or unmatched keys give UNKNOWN.
         */
        fun fromKey(key: String?): PhotoView =
            entries.firstOrNull { it.name.equals(key, ignoreCase = true) } ?: UNKNOWN
    }
}
