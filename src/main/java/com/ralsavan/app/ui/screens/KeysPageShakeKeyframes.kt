/*
 * Sets up a 420 ms damped oscillation: the value changes sign every 60 ms with shrinking size,
 * from 14 and -12 down to -3, and ends at 0.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.animation.core.KeyframesSpec

internal object KeysPageShakeKeyframes : (KeyframesSpec.KeyframesSpecConfig<Float>) -> Unit {
  override fun invoke(keyframes: KeyframesSpec.KeyframesSpecConfig<Float>) {
    keyframes.durationMillis = 420
    with(keyframes) {
      0.0f at 0
      14.0f at 60
      -12.0f at 120
      10.0f at 180
      -8.0f at 240
      5.0f at 300
      -3.0f at 360
      0.0f at 420
    }
  }
}
