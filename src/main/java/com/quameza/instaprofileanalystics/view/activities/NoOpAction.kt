/*
 * A shared callback that does nothing when invoked.
 */
package com.quameza.instaprofileanalystics.view.activities

object NoOpAction : () -> Unit {
    override fun invoke() {
        //nothing
    }
}
