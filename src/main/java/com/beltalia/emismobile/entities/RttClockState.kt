package com.beltalia.emismobile.entities

/**
 * Reordering the constants changes their ordinal() values.
 */
enum class RttClockState {
    None,
    Play,
    Stop
}
