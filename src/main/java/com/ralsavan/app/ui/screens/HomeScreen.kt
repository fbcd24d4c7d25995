/*
 * Shows the app's home screen: a bottom navigation bar with Chats, Calls and Settings items above
 * a content area showing the matching list screen. The selected tab is local state; bar clicks
 * write it, and each write recomposes both the bar highlight and the content. A back handler sends
 * Back to Chats, and HomeNavItem gives every item the same colors.
 */
package com.ralsavan.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ralsavan.app.R
import com.ralsavan.app.ui.theme.WocColors

/**
 * Bottom-nav hub. The tabs host the top-level list screens.
 */
@Composable
fun HomeScreen(nav: NavHostController) {
    // Starts on Chats; remember keeps the tab across recompositions but not across configuration
    // changes, which reset it to Chats.
    var tab by remember { mutableStateOf(HomeTab.Chats) }

    // System Back from any non-Chats tab returns to Chats instead of exiting the app;
    // from Chats it falls through (default exit).
    BackHandler(enabled = tab != HomeTab.Chats) { tab = HomeTab.Chats }

    Scaffold(
        containerColor = WocColors.bg,
        bottomBar = {
            NavigationBar(containerColor = WocColors.surface, tonalElevation = 0.dp) {
                // Each item is highlighted by comparing its tab with the current one, so only one
                // is selected, and its click just assigns that tab.
                HomeNavItem(tab == HomeTab.Chats, { tab = HomeTab.Chats }, Icons.AutoMirrored.Filled.Chat, stringResource(R.string.nav_chats))
                HomeNavItem(tab == HomeTab.Calls, { tab = HomeTab.Calls }, Icons.Default.Call, stringResource(R.string.nav_calls))
                HomeNavItem(tab == HomeTab.Settings, { tab = HomeTab.Settings }, Icons.Default.Settings, stringResource(R.string.nav_settings))
            }
        },
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(bottom = padding.calculateBottomPadding())
        // Only the bottom inset from the Scaffold is applied so content is not covered by the bar;
        // the top inset goes unused here.
        Box(modifier) {
            // Switching tabs removes the previous screen from composition, so state it kept with
            // remember is lost.
            when (tab) {
                HomeTab.Chats -> ChatListScreen(nav)
                HomeTab.Calls -> CallsScreen(nav)
                HomeTab.Settings -> SettingsScreen(nav)
            }
        }
    }
}

/**
 * Declared on RowScope because NavigationBarItem has to be called inside the NavigationBar's row.
 */
@Composable
private fun RowScope.HomeNavItem(
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
) {
    // The label doubles as the icon's content description.
    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = label) },
        label = { Text(label) },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = WocColors.accent,
            selectedTextColor = WocColors.accent,
            indicatorColor = WocColors.accentSubtle,
            unselectedIconColor = WocColors.textTertiary,
            unselectedTextColor = WocColors.textTertiary,
        ),
    )
}
