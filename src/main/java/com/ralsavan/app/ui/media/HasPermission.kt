package com.ralsavan.app.ui.media

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** True when [perm] is already granted, so a runtime request can be skipped. */
fun hasPermission(ctx: Context, perm: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
