/*
 * Lists the current user's media in a RecyclerView, paged by PagedList. The adapter starts with
 * the first 20 items, and its last callback asks for the next 20.
 */
package com.quameza.instaprofileanalystics.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quameza.instaprofileanalystics.adapters.MediaListAdapter
import com.quameza.instaprofileanalystics.view.activities.BaseActivity
import com.yazilimekibi.instalib.InstalibSDK

/**
 * nav_media: the account's posts with their like and comment counts; a tap opens the post.
 */
class MediaFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val media = PagedList(InstalibSDK.getRepository().getMedia(BaseActivity.sessionManager.currentUser?.userId))
        return RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            // Inside apply, this is the RecyclerView, which addNextPage needs in order to post the
            // insert; with 45 posts the list grows to 20, then 40, then 45.
            adapter = MediaListAdapter(media.items, { openPost(it?.shortcode) }) { media.addNextPage(this) }
        }
    }
}
