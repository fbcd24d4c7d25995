/*
 * Keeps no state of its own; each lifecycle change is handed on unchanged, with its source owner,
 * to a static MainActivity handler.
 */
package com.ralsavan.app;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

// Forwards lifecycle events to MainActivity.
public final class LifecycleBridge implements LifecycleEventObserver {
    @Override public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        MainActivity.handleLifecycleEvent(source, event);
    }
}
