package com.elradex.print.update

import kotlinx.coroutines.flow.MutableStateFlow

/** State of an app update install, as the install result reports it. */
object Updater {
    sealed class State {
        object Idle : State()
        object Installing : State()
        data class Failed(val message: String) : State()
    }

    val state = MutableStateFlow<State>(State.Idle)
}
