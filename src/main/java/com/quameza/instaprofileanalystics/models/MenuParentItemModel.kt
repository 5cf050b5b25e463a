/*
 * A titled menu section holding its rows, as MenuFragment builds them.
 */
package com.quameza.instaprofileanalystics.models

data class MenuParentItemModel(val title: String?, val menus: List<MenuItemModel>?)
