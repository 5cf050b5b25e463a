/*
 * Displays a list of MediaModel entries, one row per item. Each row gets a disk-cached thumbnail,
 * its like and comment counts, and a type icon for two type values. A tap passes that row's model
 * to onClickItem. Binding the last row calls onBottomReached, so the caller can append more items.
 * A null list gives zero rows.
 */
package com.quameza.instaprofileanalystics.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.quameza.instaprofileanalystics.R
import com.quameza.instaprofileanalystics.ViewIds
import com.quameza.instaprofileanalystics.utils.ImageLoader
import com.yazilimekibi.instalib.database.models.MediaModel

class MediaListAdapter(
    private val items: List<MediaModel>?,
    val onClickItem: (MediaModel?) -> Unit,
    private val onBottomReached: () -> Unit
) : RecyclerView.Adapter<MediaListAdapter.MediaViewHolder>() {

    /**
     * Holds only the root view, so each child is looked up by id on every bind.
     */
    class MediaViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        /**
         * Glide's DiskCacheStrategy.ALL keeps both the original and the transformed image on disk,
         * so re-bound rows can reload their thumbnails from the cache.
         */
        ImageLoader.loadImage(
            holder.rootView.findViewById(R.id.img_post),
            items?.get(position)?.thumbnailUrl,
            DiskCacheStrategy.ALL
        )

        /**
         * The listener is replaced on each bind, so a recycled view reports the item it was most
         * recently bound to.
         */
        holder.rootView.setOnClickListener {
            onClickItem(items?.get(position))
        }

        (holder.rootView.findViewById<TextView>(ViewIds.txtLikeCount)).text = items?.get(position)?.likeCount?.toString()

        (holder.rootView.findViewById<TextView>(ViewIds.txtCommentCount)).text = items?.get(position)?.commentCount?.toString()

        val type = items?.get(position)?.type
        val typeIndicator = holder.rootView.findViewById<AppCompatImageView>(ViewIds.imgTypeIndicator)

        /**
         * "GraphVideo" shows the videocam icon and "GraphSidecar" shows the list icon. Any other
         * value, null included, hides the indicator. Rows are recycled, so the else branch must
         * clear an icon left over from an earlier item.
         */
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

        /**
         * With 12 items, binding position 11 triggers the callback. It fires again each time that
         * last row is re-bound, for example after scrolling away and back.
         */
        if (position == items!!.size - 1) {
            onBottomReached()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        return MediaViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_media_list,
                parent,
                false
            )
        )
    }

    override fun getItemCount() = items?.size ?: 0
}
