/*
 * Defines constant string labels for normalized package types; several labels group related
 * families, such as "SOIC/SOP", so one constant covers a whole family.
 */
package ru.dalveza.componentid.data.model

/** Нормализованный тип корпуса. */
object PackageType {
    const val SOIC = "SOIC/SOP"
    const val TSSOP = "TSSOP/SSOP"
    const val QFN = "QFN/VQFN"
    const val DFN = "DFN/VDFN"
    const val BGA = "BGA"
    const val QFP = "QFP"
    const val LQFP = "LQFP"
    const val TQFP = "TQFP"
    const val DIP = "DIP/PDIP"
    const val SOT = "SOT-23/89"
    const val DPAK = "DPAK/D2PAK (TO-252/263)"
    const val TO220 = "TO-220/247"
    const val WLCSP = "WLCSP"
    const val LGA = "LGA"
    const val UNKNOWN = ""
}
