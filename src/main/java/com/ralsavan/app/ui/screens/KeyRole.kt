package com.ralsavan.app.ui.screens

/**
 * The role a PIN seen during onboarding will play once chosen.
 */
enum class KeyRole { Real, Decoy, Destroy }
