package com.quameza.instaprofileanalystics.view.fragments

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.quameza.instaprofileanalystics.adapters.SelectablePostAdapter
import com.yazilimekibi.instalib.models.FeedNodeModel

/**
 * A list shown 20 items at a time: the next 20 are added when its last row is bound.
 */
class PagedList<T>(private val all: List<T>) {
    val items = ArrayList(all.take(PAGE_SIZE))
    private var adding = false

    fun addNextPage(recyclerView: RecyclerView) {
        if (adding || items.size >= all.size) return
        adding = true
        // Rows can't be added while the list is binding them.
        recyclerView.post {
            val start = items.size
            items.addAll(all.subList(start, minOf(all.size, start + PAGE_SIZE)))
            recyclerView.adapter?.notifyItemRangeInserted(start, items.size - start)
            adding = false
        }
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}

fun Fragment.openPost(shortcode: String?) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/p/$shortcode/")))
}

/**
 * Shows posts in [recyclerView]; a tap opens the post.
 */
fun Fragment.showPosts(recyclerView: RecyclerView, posts: List<FeedNodeModel>) {
    val pagedPosts = PagedList(posts)
    recyclerView.adapter = SelectablePostAdapter(pagedPosts.items, { post, _ -> openPost(post?.shortcode) }) {
        pagedPosts.addNextPage(recyclerView)
    }
}
