package com.ralsavan.app.ui.screens

import androidx.navigation.PopUpToBuilder

/** Makes the pop-up-to inclusive, so the target destination is removed as well. */
internal object DeleteAccountPopUpTo : Function1<PopUpToBuilder, Unit> {
    override fun invoke(popUpTo: PopUpToBuilder) {
        // Pops the popUpTo destination itself, not just the entries above it.
        popUpTo.inclusive = true
    }
}
