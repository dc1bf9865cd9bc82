/*
 * Maps an evaluation option to its content, or an empty string when the content is null.
 */
package com.soltafen.user.ui.order

import com.soltafen.user.models.EvaluateOption

object EvaluateContentExtractor : (EvaluateOption) -> CharSequence {
    override fun invoke(eva: EvaluateOption): CharSequence = eva.content.orEmpty()
}
