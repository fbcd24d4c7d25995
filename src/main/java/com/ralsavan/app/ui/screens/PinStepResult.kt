package com.ralsavan.app.ui.screens

/** The outcome of a PIN-setting step. */
enum class PinStepResult {
    /** A first PIN was stored; the caller must re-present the pad to confirm it. */
    AwaitConfirm,
    /** The PIN equals one of the user's other keys; not stored, caller should re-enter. */
    Duplicate,
    /** A re-entered confirmation did not match the first PIN. */
    Mismatch,
    /** Both matched and distinct. */
    Accepted,
}
