package ru.dalveza.componentid.data.model

/**
 * Ответ на запрос распознавания.
 */
data class IdentificationResponse(
    val results: List<IdentificationResult> = emptyList(),
    val followUpQuestions: List<FollowUpQuestion> = emptyList(),
    val canAskCommunity: Boolean = false,
    val requestId: String? = null
)
