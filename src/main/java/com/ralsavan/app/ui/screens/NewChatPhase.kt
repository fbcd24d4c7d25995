/*
 * Marks whether a recipient lookup is idle, running or unmatched.
 */
package com.ralsavan.app.ui.screens

enum class NewChatPhase { Idle, Loading, NotFound }
