package ru.dalveza.componentid.data.model

/**
 * Kind is YES_NO when no other kind is given.
 */
data class FollowUpQuestion(
    /** Код вопроса. */
    val code: String,
    /** Текст вопроса для пользователя. */
    val text: String,
    val kind: Kind = Kind.YES_NO
) {
    enum class Kind { YES_NO, CHOICE, NUMBER, TEXT }
}
