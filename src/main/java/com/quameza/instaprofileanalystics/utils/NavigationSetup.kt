/*
 * Keeps one NavHostFragment per navigation graph inside the same container and swaps them when a
 * bottom tab is selected. The active NavController is returned as LiveData. Hosts are found again
 * by tag after recreation, so their existing back stacks survive.
 */
package com.quameza.instaprofileanalystics.utils

import android.content.Intent
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Bottom navigation with one NavHostFragment per graph: the selected one is attached, the others
 * stay detached with their back stacks. Menu item ids equal the graphs' ids.
 */
object NavigationSetup {

    fun setupWithNavController(
        bottomNavigationView: BottomNavigationView,
        navGraphIds: List<Int>,
        fragmentManager: FragmentManager,
        containerId: Int,
        intent: Intent
    ): LiveData<NavController> {
        val selectedNavController = MutableLiveData<NavController>()
        val hosts = navGraphIds.associate { navGraphId ->
            val tag = "bottomNavigation#$navGraphId"
            // On recreation the fragment manager already holds the host under this tag, so it is
            // reused instead of being added twice.
            val host = fragmentManager.findFragmentByTag(tag) as NavHostFragment?
                ?: NavHostFragment.create(navGraphId).also {
                    // commitNow adds the host synchronously, so its navController can be read on
                    // the next lines.
                    fragmentManager.beginTransaction().add(containerId, it, tag).commitNow()
                }
            host.navController.handleDeepLink(intent)
            // Keys are the graph's own id, so a menu item id that isn't a graph id makes getValue
            // throw.
            host.navController.graph.id to host
        }

        fun select(graphId: Int) {
            val transaction = fragmentManager.beginTransaction()
            // Detach, not remove: a detached host keeps its state and back stack, so an open
            // accounts screen is still there when its tab returns.
            hosts.forEach { (id, host) ->
                if (id == graphId) transaction.attach(host).setPrimaryNavigationFragment(host) else transaction.detach(host)
            }
            transaction.commitNow()
            selectedNavController.value = hosts.getValue(graphId).navController
        }

        select(bottomNavigationView.selectedItemId)
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            select(item.itemId)
            h.a.a.c.b("onNavChange", h.a.a.a(false, item.itemId))
            true
        }
        // Selecting the current tab again goes back to its first screen.
        bottomNavigationView.setOnNavigationItemReselectedListener { item ->
            val navController = hosts.getValue(item.itemId).navController
            navController.popBackStack(navController.graph.startDestination, false)
        }
        return selectedNavController
    }
}
