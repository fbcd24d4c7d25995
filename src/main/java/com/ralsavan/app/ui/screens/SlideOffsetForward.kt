package com.ralsavan.app.ui.screens

// Incoming page starts a sixth of the width away, on the side given by the navigation direction.
internal class SlideOffsetForward(
  private val dir: Int,
) : Function1<Int, Int> {
  /**
   * Integer division truncates toward zero: dir 1 and width 1080 give 180, dir -1 gives -180.
   */
  override fun invoke(fullWidth: Int): Int = dir * fullWidth / 6
}
