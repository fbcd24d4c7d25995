/*
 * Lists the tabs of the home screen: chats, calls and settings.
 */
package com.ralsavan.app.ui.screens

enum class HomeTab { Chats, Calls, Settings }
