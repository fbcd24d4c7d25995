/*
 * Wraps sameDay as a two-argument function value for comparing timestamps.
 */
package com.ralsavan.app.ui.screens


internal object SameDayComparison : Function2<Long, Long, Boolean> { override fun invoke(a: Long, b: Long) = sameDay(a, b) }
