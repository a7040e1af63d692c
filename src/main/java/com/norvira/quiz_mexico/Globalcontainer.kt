package com.norvira.quiz_mexico

import android.app.Application

// The application object: it holds the one Globals that every screen shares.
class Globalcontainer : Application() {
    private var globals : Globals? = null

    // Creates and loads the Globals on the first call; later calls return the same object.
    fun fetchglobals() : Globals {
        // globals is assigned only after setup returns, so a setup that throws leaves the next
        // call to try again.
        globals?.let { return it }
        val newglobals = Globals()
        newglobals.context = this
        newglobals.setup()
        globals = newglobals
        return newglobals
    }
}
