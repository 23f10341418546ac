/*
 * Holds the two string keys for leaded and leadless packages.
 */
package ru.dalveza.componentid.data.model

object PackageNode {
    const val LEADED = "leaded"
    const val LEADLESS = "leadless"
}
