/*
 * Shows, as a plain list, the user names that the library reports for the chosen follower change
 * of the current user.
 */
package com.quameza.instaprofileanalystics.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quameza.instaprofileanalystics.adapters.MenuItemAdapter
import com.quameza.instaprofileanalystics.enums.ActionType
import com.quameza.instaprofileanalystics.models.MenuItemModel
import com.quameza.instaprofileanalystics.view.activities.BaseActivity
import com.yazilimekibi.instalib.InstalibSDK

/**
 * nav_main's second screen: the names of the accounts that the last friendship sync found for
 * one analysis.
 */
class AccountsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Requires an "actionType" argument holding an ActionType name other than NONE; a missing,
        // unknown or NONE value throws here. MenuFragment passes actionType.name.
        val followerChange = ActionType.valueOf(requireArguments().getString("actionType")!!).followerChange!!
        val accounts = InstalibSDK.getRepository()
            .getFollowerChanges(BaseActivity.sessionManager.currentUser?.userId, followerChange)
        return RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            // Rows reuse MenuItemModel with NONE and an empty click handler, so tapping an account
            // does nothing.
            adapter = MenuItemAdapter(accounts.map { MenuItemModel(it.userName, ActionType.NONE) }) {}
        }
    }
}
