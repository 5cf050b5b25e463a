/*
 * Shows each MenuItemModel's title as a row. When a row is tapped, the adapter passes that item's
 * ActionType to onClickItem. MenuParentAdapter creates one of these for each menu group.
 */
package com.quameza.instaprofileanalystics.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quameza.instaprofileanalystics.R
import com.quameza.instaprofileanalystics.ViewIds
import com.quameza.instaprofileanalystics.enums.ActionType
import com.quameza.instaprofileanalystics.models.MenuItemModel

class MenuItemAdapter(
    private val items: List<MenuItemModel>?,
    val onClickItem: (ActionType) -> Unit
) : RecyclerView.Adapter<MenuItemAdapter.MenuItemViewHolder>() {

    class MenuItemViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    override fun onBindViewHolder(holder: MenuItemViewHolder, position: Int) {
        (holder.rootView.findViewById<TextView>(ViewIds.txtTitle)).text = items?.get(position)?.title

        /**
         * The item is read when the tap happens, not when the row is bound.
         */
        holder.rootView.setOnClickListener {
            // A missing item or a null actionType falls back to ActionType.NONE, so the callback
            // never receives null.
            val actionType = items?.get(position)?.actionType ?: ActionType.NONE
            onClickItem(actionType)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemViewHolder {
        return MenuItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_analysis_for_post,
                parent,
                false
            )
        )
    }

    /**
     * A null list gives no rows, which is how a group with null menus shows up empty.
     */
    override fun getItemCount() = items?.size ?: 0
}
