package com.ralsavan.app.ui.screens

import com.ralsavan.app.media.MediaInput

/** Forwards a [MediaInput] to [ThreadViewModel.sendMedia]. */
internal fun sendMediaHandler(vm: ThreadViewModel): (MediaInput) -> Unit = { input ->
    vm.sendMedia(input)
}
