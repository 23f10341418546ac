package ru.dalveza.componentid.data.model

/**
 * Null means unknown. hasMinimalData treats blank text as missing and ignores photo, sizes, leads,
 * block type and notes.
 */
data class IdentificationRequest(
    /** Путь к файлу снимка (null — без фото). */
    val photoPath: String? = null,
    val photoView: PhotoView = PhotoView.UNKNOWN,

    val packageNode: String? = null,
    val packageType: String? = null,
    val hasLeads: Boolean? = null,
    val leadSides: Int? = null,
    val sizeLmm: Double? = null,
    val sizeWmm: Double? = null,
    val pinCount: Int? = null,
    val marking: String? = null,
    val blockType: String? = null,

    val notes: String? = null,

) {
    /** Заполнено ли хотя бы одно из полей: маркировка, число выводов, тип или узел корпуса. */
    val hasMinimalData: Boolean
        get() = !(marking.isNullOrBlank() && pinCount == null && packageType.isNullOrBlank() && packageNode.isNullOrBlank())
}
