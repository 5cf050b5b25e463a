/*
 * Builds the follower-analysis menu and sends a chosen analysis either straight to
 * AccountsFragment or through PurchaseDialogFragment. Both paths navigate with the ActionType's
 * name, which AccountsFragment turns back into the enum.
 */
package com.quameza.instaprofileanalystics.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quameza.instaprofileanalystics.AppPreferences
import com.quameza.instaprofileanalystics.R
import com.quameza.instaprofileanalystics.adapters.MenuParentAdapter
import com.quameza.instaprofileanalystics.enums.ActionType
import com.quameza.instaprofileanalystics.models.MenuItemModel
import com.quameza.instaprofileanalystics.models.MenuParentItemModel

/**
 * nav_main's first screen: the follower analyses. A user who isn't premium meets the purchase
 * dialog first, where buying or watching an ad opens the analysis.
 */
class MenuFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // One section with three rows; each row's ActionType has a non-null follower change, as
        // AccountsFragment requires.
        val menus = listOf(
            MenuParentItemModel(
                getString(R.string.menu_followers), listOf(
                    MenuItemModel(getString(R.string.menu_new_followers), ActionType.NEW_FOLLOWERS),
                    MenuItemModel(getString(R.string.menu_lost_followers), ActionType.LOST_FOLLOWERS),
                    MenuItemModel(getString(R.string.menu_blocked_followers), ActionType.BLOCKED_FOLLOWERS)
                )
            )
        )
        return RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = MenuParentAdapter(menus) { open(it) }
        }
    }

    /**
     * If a purchase reports false, nothing navigates. If the fragment is already detached,
     * activity is null and the success is dropped.
     */
    private fun open(actionType: ActionType) {
        // Kept as a value so that the premium path, the purchase callback and the third create
        // argument all run the same navigation.
        val showAccounts = {
            findNavController().navigate(R.id.accountsFragment, bundleOf("actionType" to actionType.name))
        }
        // Read on every tap rather than once, so a change to the flag applies to the next choice.
        if (AppPreferences.storage.getBoolean("IS_USER_PREMIUM", false)) {
            showAccounts()
        } else {
            // Google purchases report back from a billing thread.
            PurchaseDialogFragment.create(true, { success -> if (success) activity?.runOnUiThread(showAccounts) }, showAccounts)
                .show(childFragmentManager, "purchase")
        }
    }
}
