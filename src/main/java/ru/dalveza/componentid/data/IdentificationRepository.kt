/*
 * Builds an identification response from a request without any real lookup, on the IO dispatcher.
 * A BGA package seen from the top ends the call early with only a request for another photo.
 * Otherwise a typed marking and a package type each add one fixed-confidence result, and a
 * positive pin count or a fully missing size each add a follow-up question. The class keeps no
 * state, so calls do not affect each other.
 */
package ru.dalveza.componentid.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dalveza.componentid.data.model.FollowUpQuestion
import ru.dalveza.componentid.data.model.IdentificationRequest
import ru.dalveza.componentid.data.model.IdentificationResponse
import ru.dalveza.componentid.data.model.IdentificationResult
import ru.dalveza.componentid.data.model.PhotoView
import ru.dalveza.componentid.util.MarkingNormalizer

class IdentificationRepository {

    /**
     * Заглушка идентификации: базовые правила и форматирование ответа.
     */
    suspend fun identify(request: IdentificationRequest): IdentificationResponse =
        withContext(Dispatchers.IO) {
            val results = mutableListOf<IdentificationResult>()
            val followUps = mutableListOf<FollowUpQuestion>()

            // 1) BGA, сфотографированный сверху
            val looksBga = request.packageType?.contains("BGA") == true ||
                (request.packageNode == "leadless" && request.hasLeads == false && request.photoView == PhotoView.TOP)
            // looksBga can be true from packageType alone, but the early exit also needs a TOP
            // view; packageType "FBGA" with a side view falls through to the normal path. The
            // "BGA" check is case-sensitive.
            if (looksBga && request.photoView == PhotoView.TOP) {
                // On this path a typed marking is ignored, and results stay empty.
                return@withContext IdentificationResponse(
                    results = emptyList(),
                    followUpQuestions = listOf(
                        FollowUpQuestion(
                            code = "bga_needs_removal",
                            text = "Для корпуса BGA фото сверху бесполезно. " +
                                    "Сфотографируйте снятый компонент (шарики снизу) или укажите маркировку."
                        )
                    ),
                    requiresPhoto = true
                )
            }

            // 2) Маркировка вручную
            val marking = request.marking
            // A marking of only spaces adds nothing, the same as null.
            if (!marking.isNullOrBlank()) {
                // The normalized form is only shown in the description; name keeps the
                // trimmed input as typed.
                val norm = MarkingNormalizer.normalize(marking)
                results.add(
                    IdentificationResult(
                        name = marking.trim(),
                        description = "Введено вручную. Нормализованная форма: $norm " +
                                "(O↔0, I↔1, S↔5, B↔8 учтены)",
                        confidence = 0.60,
                        source = "user_input"
                    )
                )
            }

            // 3) По корпусу — только как "кандидат", без подмены данных
            if (!request.packageType.isNullOrBlank()) {
                // With packageType "SOIC" and pinCount 8 the description ends in "с 8 выводами"; a
                // null pinCount prints "?". At 0.40 this result ranks below a typed marking
                // (0.60), which is added first.
                results.add(
                    IdentificationResult(
                        name = "Кандидаты по корпусу ${request.packageType}",
                        description = "Заглушка. Здесь будет список компонентов в этом корпусе " +
                                "с ${request.pinCount ?: "?"} выводами.",
                        confidence = 0.40,
                        source = "db"
                    )
                )
            }

            // 4) Дополнительные вопросы
            if ((request.pinCount ?: 0) > 0) {
                // A null or non-positive pinCount asks nothing; pinCount 8 gives code "pin_8_gnd".
                followUps.add(
                    FollowUpQuestion(
                        code = "pin_${request.pinCount}_gnd",
                        text = "${request.pinCount}-я нога соединена с землёй?"
                    )
                )
            }
            // The question is asked only when both dimensions are missing; giving just one
            // suppresses it.
            if (request.sizeLmm == null && request.sizeWmm == null) {
                followUps.add(
                    FollowUpQuestion(
                        code = "measure_size",
                        text = "Укажите размер корпуса (мм), если можете измерить",
                        kind = FollowUpQuestion.Kind.NUMBER
                    )
                )
            }

            // requiresPhoto is true only when neither a marking nor a package type produced a
            // result. requestId comes from the clock, so two calls in the same millisecond get the
            // same id.
            IdentificationResponse(
                results = results,
                followUpQuestions = followUps,
                requiresPhoto = results.isEmpty(),
                requestId = "demo-${System.currentTimeMillis()}"
            )
        }
}
