// Stand-in for the Instagram client library: what the app tells it of its own state.
package com.yazilimekibi.instalib

interface IAppLifecycle {
    /** True while the app is in the foreground. */
    val currentState: Boolean
}
