package com.ralsavan.app.ui.screens

/** Passes a media error to [ThreadViewModel.raiseMediaError]. */
internal fun raiseMediaErrorHandler(vm: ThreadViewModel): (Int) -> Unit = {
    vm.raiseMediaError(it)
}
