/*
 * Shows menu groups, each with an optional title above a nested list of its own menu items. Every
 * nested MenuItemAdapter forwards its ActionType to this adapter's onClickItem, so all clicks
 * arrive at one callback.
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
import com.quameza.instaprofileanalystics.models.MenuParentItemModel

class MenuParentAdapter(
    private val items: List<MenuParentItemModel>?,
    val onClickItem: (ActionType) -> Unit
) : RecyclerView.Adapter<MenuParentAdapter.MenuParentViewHolder>() {

    class MenuParentViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    override fun onBindViewHolder(holder: MenuParentViewHolder, position: Int) {
        /**
         * Both null and "" hide the title with GONE, so it takes up no space. The VISIBLE branch
         * restores the title on a recycled row that an untitled group had hidden.
         */
        if (items?.get(position)?.title.isNullOrEmpty()) {
            (holder.rootView.findViewById<TextView>(ViewIds.txtTitle)).visibility = View.GONE
        } else {
            (holder.rootView.findViewById<TextView>(ViewIds.txtTitle)).visibility = View.VISIBLE
            (holder.rootView.findViewById<TextView>(ViewIds.txtTitle)).text = items?.get(position)?.title
        }

        /**
         * A new nested adapter is built on every bind, so a recycled row always shows the current
         * group's menus instead of those from its previous position.
         */
        val adapter = MenuItemAdapter(items?.get(position)?.menus) {
            onClickItem(it)
        }

        val rv = holder.rootView.findViewById<RecyclerView>(ViewIds.recyclerviewMenu)
        rv.adapter = adapter

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuParentViewHolder {
        return MenuParentViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_parent_menu_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount() = items?.size ?: 0
}
