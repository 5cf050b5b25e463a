/*
 * Shows FeedNodeModel thumbnails and supports a selection mode. In that mode each row's checkbox
 * is visible and a tap toggles it. Outside selection mode, a tap passes the item and its checkbox
 * to onClickItem. The checkbox listener keeps selectedPositions and selectedItems in step, and
 * callers read both lists directly. enterSelectionMode and exitSelectionMode flip the mode flag
 * and rebind every row; exiting also empties both lists. Binding the last row calls
 * onBottomReached.
 */
package com.quameza.instaprofileanalystics.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.checkbox.MaterialCheckBox
import com.quameza.instaprofileanalystics.R
import com.quameza.instaprofileanalystics.ViewIds
import com.quameza.instaprofileanalystics.utils.ImageLoader
import com.yazilimekibi.instalib.models.FeedNodeModel

class SelectablePostAdapter(
    private val items: List<FeedNodeModel>?,
    val onClickItem: (FeedNodeModel?, MaterialCheckBox) -> Unit,
    private val onBottomReached: () -> Unit
) : RecyclerView.Adapter<SelectablePostAdapter.PostViewHolder>() {

    class PostViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    /**
     * Read at bind time to show or hide checkboxes, and at tap time to choose between toggling and
     * onClickItem.
     */
    private var selectionMode: Boolean = false
    /**
     * These are indexes into items. They are the source of truth for checkbox state, because
     * recycled views keep no selection of their own.
     */
    val selectedPositions = ArrayList<Int>()
    val selectedItems = ArrayList<FeedNodeModel>()

    /**
     * Clearing the lists in the same call means that when the rows rebind, every checkbox reads
     * unchecked.
     */
    fun exitSelectionMode() {
        selectionMode = false
        notifyDataSetChanged()
        selectedPositions.clear()
        selectedItems.clear()
    }

    /**
     * Existing selections are kept; only exitSelectionMode clears them.
     */
    fun enterSelectionMode() {
        selectionMode = true
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        ImageLoader.loadImage(
            holder.rootView.findViewById(R.id.img_post),
            items?.get(position)?.thumbnailUrl
        )

        // Toggling the checkbox here triggers the change listener below, which updates the
        // selection lists.
        holder.rootView.setOnClickListener { view ->

            if (selectionMode) {
                val checkBox = view.findViewById<MaterialCheckBox>(ViewIds.checkbox)

                checkBox.isChecked = !checkBox.isChecked
            } else {
                onClickItem(
                    items?.get(position),
                    holder.rootView.findViewById<MaterialCheckBox>(ViewIds.checkbox)
                )
            }

        }

        // Update the CheckBox state
        val checkBox = holder.rootView.findViewById<MaterialCheckBox>(ViewIds.checkbox)

        // The listener is detached first. Otherwise setting isChecked would fire a listener left
        // over from a recycled view's previous position and change the wrong entries.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = selectedPositions.contains(position)

        checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Checking row 3 adds 3 and its item. Unchecking row 3 removes the value 3 from
                // the list, not the element at index 3, because Kotlin's remove takes an element.
                selectedPositions.add(position)
                items?.get(position)?.let { selectedItems.add(it) }
            } else {
                selectedPositions.remove(position)
                items?.get(position)?.let { selectedItems.remove(it) }
            }
        }

        // Checkboxes are visible only in selection mode, so switching modes requires the full
        // rebind.
        checkBox.visibility = if (selectionMode) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Uses the same icon rules as MediaListAdapter, but the type is read from __typename.
        val type = items?.get(position)?.__typename

        val typeIndicator = holder.rootView.findViewById<AppCompatImageView>(ViewIds.imgTypeIndicator)

        when (type) {
            "GraphVideo" -> {
                typeIndicator.visibility = View.VISIBLE
                typeIndicator.setImageResource(R.drawable.ic_videocam_black_24dp)
            }

            "GraphSidecar" -> {
                typeIndicator.visibility = View.VISIBLE
                typeIndicator.setImageResource(R.drawable.ic_post_list_white_24dp)
            }

            else -> {
                typeIndicator.visibility = View.GONE
            }
        }

        // Fires each time the last position is bound, so the caller receives the signal
        // repeatedly.
        if (position == items!!.size - 1) {
            onBottomReached()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        return PostViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_post_image,
                parent,
                false
            )
        )
    }

    override fun getItemCount() = items?.size ?: 0
}
