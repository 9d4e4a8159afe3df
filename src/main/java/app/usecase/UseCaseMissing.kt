/*
 * Immutable value pairing required use-case text with its feature requirement.
 */
package app.usecase

import app.feature.FeatureRequirement

data class UseCaseMissing(
    val requiredUseCases: String,
    val featureRequiring: FeatureRequirement
) : UseCaseBase
