/*
 * Shows archived stories and lets the user pick several of them to request their viewers as
 * background work. The shared runningStats LiveData drives the screen: while it is true a progress
 * bar shows. Each time it is false, the list is rebuilt from the repository and the viewers button
 * is hidden, which drops any selection.
 */
package com.quameza.instaprofileanalystics.view.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.quameza.instaprofileanalystics.R
import com.quameza.instaprofileanalystics.adapters.SelectablePostAdapter
import com.quameza.instaprofileanalystics.view.activities.BaseActivity
import com.quameza.instaprofileanalystics.workmanager.RefreshArchivedStoryViewersWorkManager
import com.yazilimekibi.instalib.InstalibSDK

/**
 * nav_story: the archived stories. A tap starts selecting stories; the button asks for the
 * viewers of the selected ones. The list reloads whenever the sync stops running.
 */
class StoriesFragment : Fragment(R.layout.fragment_stories) {

    /**
     * Companion-level, so one value is shared by every instance and can be changed from outside
     * the fragment.
     */
    companion object {
        /** True while the sync chain runs. */
        val runningStats = MutableLiveData(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_stories)
        val viewersButton = view.findViewById<Button>(R.id.btn_story_viewers)
        // LiveData hands a new observer its current value, so with the initial false the stories
        // load as soon as the view exists.
        runningStats.observe(viewLifecycleOwner) { running ->
            view.findViewById<ProgressBar>(R.id.progress_stats).visibility = if (running) View.VISIBLE else View.GONE
            if (!running) {
                viewersButton.visibility = View.GONE
                showStories(recyclerView, viewersButton)
            }
        }
    }

    private fun showStories(recyclerView: RecyclerView, viewersButton: Button) {
        val stories = PagedList(InstalibSDK.getRepository().getStories(BaseActivity.sessionManager.currentUser?.userId))
        // lateinit because the click lambda refers to the adapter it is being passed to.
        lateinit var adapter: SelectablePostAdapter
        adapter = SelectablePostAdapter(stories.items, { _, checkBox ->
            adapter.enterSelectionMode()
            checkBox.isChecked = true
            viewersButton.visibility = View.VISIBLE
        }) { stories.addNextPage(recyclerView) }
        recyclerView.adapter = adapter

        viewersButton.setOnClickListener {
            // The selected ids go in as one comma-joined string under "storyIds"; for example, ids
            // 11 and 12 become "11,12".
            val viewersWorkReq = OneTimeWorkRequest.Builder(RefreshArchivedStoryViewersWorkManager::class.java)
                .setInputData(Data.Builder().putString("storyIds", adapter.selectedItems.joinToString(",") { it.id }).build())
                .build()
            WorkManager.getInstance(requireContext()).enqueue(viewersWorkReq)
            // Selection is cleared once the request is queued; the list itself refreshes only when
            // runningStats next turns false.
            adapter.exitSelectionMode()
            viewersButton.visibility = View.GONE
        }
    }
}
