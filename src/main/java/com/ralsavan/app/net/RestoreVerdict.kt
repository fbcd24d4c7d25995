/*
 * Enum of four outcomes a restore can end in, from Ok through Error.
 */
package com.ralsavan.app.net

enum class RestoreVerdict { Ok, NotFound, BadAuth, Error }
