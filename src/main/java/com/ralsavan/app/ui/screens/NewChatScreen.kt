package com.ralsavan.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralsavan.app.R
import com.ralsavan.app.session.SessionHolder
import com.ralsavan.app.ui.theme.WocColors
import kotlinx.coroutines.delay

/** How long "Copied" replaces "Copy" after the handle was copied. */
private const val COPIED_NOTICE_MS = 1600L

/**
 * A username as the relay knows it: surrounding spaces and a leading "@" (handles are shown and
 * copied as @name) are dropped. Case is kept: names are registered and looked up exactly as typed.
 */
fun normalizeUsernameQuery(s: String): String = s.trim().removePrefix("@")

/**
 * Start a chat by username. A found user's conversation opens through [onOpenThread]; an unknown
 * name shows "User not found" under the field. Below, the user's own handle to share.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChatScreen(
    onOpenThread: (String) -> Unit,
    onBack: () -> Unit,
    vm: NewChatViewModel = viewModel(),
) {
    val loading = vm.phase == NewChatPhase.Loading
    val notFound = vm.phase == NewChatPhase.NotFound
    val submit = { vm.submit(onOpenThread) }

    Scaffold(
        containerColor = WocColors.bg,
        topBar = {
            TopAppBar(
                title = ComposableSingletonsNewChatScreen.title,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsNewChatScreen.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = WocColors.bg,
                    titleContentColor = WocColors.textPrimary,
                    navigationIconContentColor = WocColors.textPrimary,
                ),
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.newchat_subtitle),
                color = WocColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedTextField(
                value = vm.query,
                onValueChange = vm::onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletonsNewChatScreen.usernameLabel,
                placeholder = ComposableSingletonsNewChatScreen.usernamePlaceholder,
                leadingIcon = ComposableSingletonsNewChatScreen.atSign,
                isError = notFound,
                supportingText = if (notFound) {
                    { Text(stringResource(R.string.newchat_not_found)) }
                } else null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = { submit() }),
            )
            Button(
                onClick = submit,
                enabled = !loading && vm.query.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = WocColors.accent,
                    contentColor = WocColors.bg,
                ),
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = WocColors.textSecondary,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.newchat_searching))
                } else {
                    Text(stringResource(R.string.newchat_start))
                }
            }
            // The signed-in user's own name, read from the open vault (or the sign-in).
            val handle = SessionHolder.session?.vault?.profile?.username ?: SessionHolder.creds?.username
            if (!handle.isNullOrEmpty()) {
                Spacer(Modifier.size(12.dp))
                YourHandle(handle)
            }
        }
    }
}

/** The user's handle with a Copy button that reads "Copied" for a moment after a tap. */
@Composable
private fun YourHandle(handle: String) {
    val clipboard = LocalClipboardManager.current
    val copiedNotice = remember { mutableStateOf(false) }
    LaunchedEffect(copiedNotice.value) {
        if (copiedNotice.value) {
            delay(COPIED_NOTICE_MS)
            hideCopiedNoticeAction(copiedNotice)()
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .background(WocColors.surface, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(
            stringResource(R.string.newchat_your_handle),
            color = WocColors.textTertiary,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "@$handle",
                color = WocColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = {
                clipboard.setText(AnnotatedString("@$handle"))
                copiedNotice.value = true
            }) {
                Text(
                    stringResource(if (copiedNotice.value) R.string.newchat_copied else R.string.newchat_copy),
                    color = if (copiedNotice.value) WocColors.tick else WocColors.accent,
                )
            }
        }
        Text(
            stringResource(R.string.newchat_your_handle_caption),
            color = WocColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
