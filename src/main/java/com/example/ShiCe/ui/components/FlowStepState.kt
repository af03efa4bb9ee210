/*
 * Enumerates five states a flow step can be in, with ordinals in declaration order.
 */
package com.example.ShiCe.ui.components

enum class FlowStepState {
    WAITING,
    ACTIVE,
    DONE,
    FAILED,
    CANCELED
}
