/*
 * Picks the wizard's page animation from the navigation direction and pairs a horizontal slide
 * with a fade on each side; outgoing content fades faster, 160 ms against 220 ms.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith

internal object PageTransition : (AnimatedContentTransitionScope<WizardPage>) -> ContentTransform {
  override fun invoke(scope: AnimatedContentTransitionScope<WizardPage>): ContentTransform {
    // Equal ordinals count as forward; with dir 1 and fullWidth 1080, incoming content starts at
    // +180 and outgoing content ends at -180.
    val dir: Int = if (scope.targetState.ordinal >= scope.initialState.ordinal) 1 else
        -1
    val enter = slideInHorizontally(animationSpec = tween(260), initialOffsetX = SlideOffsetForward(dir)) +
        fadeIn(animationSpec = tween(220))
    val exit = slideOutHorizontally(animationSpec = tween(260), targetOffsetX = SlideOffsetBackward(dir)) +
        fadeOut(animationSpec = tween(160))
    return enter togetherWith exit
  }
}
