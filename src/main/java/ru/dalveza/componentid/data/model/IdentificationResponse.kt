package ru.dalveza.componentid.data.model

/**
 * Ответ на запрос распознавания.
 */
data class IdentificationResponse(
    val results: List<IdentificationResult> = emptyList(),
    val followUpQuestions: List<FollowUpQuestion> = emptyList(),
    val requiresPhoto: Boolean = false,
    val canAskCommunity: Boolean = false,
    val requestId: String? = null
)
