package com.ralsavan.app.ui.screens

/**
 * The wizard's three pages.
 */
internal enum class WizardPage { Identity, Keys, Done }
