package com.ralsavan.app.ui.screens

/** `clearMediaError` as a lambda `() -> Unit`. */
internal fun clearMediaErrorAction(vm: ThreadViewModel): () -> Unit = {
    vm.clearMediaError()
}
