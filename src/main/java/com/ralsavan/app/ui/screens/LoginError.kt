package com.ralsavan.app.ui.screens

/**
 * Why restore-login failed.
 */
enum class LoginError { BadAuth, NotFound, Generic }
