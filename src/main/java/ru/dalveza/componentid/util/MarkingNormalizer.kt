package ru.dalveza.componentid.util

object MarkingNormalizer {
    // Characters that are easily confused with a digit map to that digit
    private val CHAR_MAP: Map<Char, Char> = buildMap {
        listOf('0','O','o','D','Q','d').forEach { put(it, '0') }
        listOf('1','I','i','l','L','|').forEach { put(it, '1') }
        listOf('2','Z','z').forEach { put(it, '2') }
        listOf('5','S','s').forEach { put(it, '5') }
        listOf('6','G','b').forEach { put(it, '6') }
        listOf('8','B').forEach { put(it, '8') }
        listOf('9','g','q').forEach { put(it, '9') }
    }

    fun normalize(raw: String): String {
        if (raw.isBlank()) return ""
        val sb = StringBuilder(raw.uppercase().length)
        // Mapped before uppercasing, so the lowercase entries (b, g, q) apply.
        for (ch in raw) {
            sb.append(CHAR_MAP[ch]?.toString() ?: ch.uppercase())
        }
        // Separators are stripped only after mapping, so '|' becomes '1' and survives. Example:
        // "s0-1 2" gives "5012".
        return sb.toString().replace(Regex("[\\s\\-_/.]"), "")
    }

    fun ambiguityHint(raw: String): String? {
        val norm = normalize(raw)
        // Null when mapping changed nothing beyond case and separators; blank input also gives
        // null.
        if (norm == raw.uppercase().replace(Regex("[\\s\\-_/.]"), "")) return null
        return "Нормализовано: $norm"
    }
}
