package com.ralsavan.app.ui.screens

/** Kinds of setup failure. */
enum class SetupError { UsernameTaken, Generic }
