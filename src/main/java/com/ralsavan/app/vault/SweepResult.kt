package com.ralsavan.app.vault

/** Result of a retention sweep. */
data class SweepResult(val purged: Int, val shredIds: List<String>)
