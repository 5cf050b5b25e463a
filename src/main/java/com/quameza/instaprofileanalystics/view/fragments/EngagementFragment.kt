/*
 * Fills two lists of the current user's posts, liked and tagged, each through showPosts, which
 * shows 20 at a time and opens a post when tapped.
 */
package com.quameza.instaprofileanalystics.view.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.quameza.instaprofileanalystics.R
import com.quameza.instaprofileanalystics.view.activities.BaseActivity
import com.yazilimekibi.instalib.InstalibSDK

/**
 * nav_engagement: the posts the account liked and the posts it is tagged in.
 */
class EngagementFragment : Fragment(R.layout.fragment_engagement) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // May be null when no user is signed in; it is passed on as is to the library.
        val userId = BaseActivity.sessionManager.currentUser?.userId
        showPosts(view.findViewById(R.id.rv_liked), InstalibSDK.getRepository().getLikedFeeds(userId))
        showPosts(view.findViewById(R.id.rv_tagged), InstalibSDK.getRepository().getTaggedFeeds(userId))
    }
}
