/*
 * One menu row: its shown title and the analysis it opens.
 */
package com.quameza.instaprofileanalystics.models

import com.quameza.instaprofileanalystics.enums.ActionType

data class MenuItemModel(val title: String?, val actionType: ActionType?)
