/*
 * Builds a plain crossfade and ignores its scope. Incoming content fades in over 200 ms while
 * outgoing content fades out in a quicker 120 ms, with no sliding.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith

internal object KeysPageEnterTransition : (AnimatedContentTransitionScope<*>) -> ContentTransform {
  override fun invoke(
    scope: AnimatedContentTransitionScope<*>,
  ): ContentTransform {
    return fadeIn(animationSpec = tween(200)) togetherWith
        fadeOut(animationSpec = tween(120))
  }
}
