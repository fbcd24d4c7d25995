package com.ralsavan.app.ui.screens

// Outgoing page moves a sixth of the width towards the side opposite the navigation direction.
internal class SlideOffsetBackward(
  private val dir: Int,
) : Function1<Int, Int> {
  /**
   * Mirror of the incoming offset: dir 1 and width 1080 give -180, so both pages travel the same
   * way.
   */
  override fun invoke(fullWidth: Int): Int = -dir * fullWidth / 6
}
