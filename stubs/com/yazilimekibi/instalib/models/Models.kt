// Stand-in for the Instagram client library: the account, post and notification models.
package com.yazilimekibi.instalib.models

import com.yazilimekibi.instalib.enums.NotificationTypes

data class UserModel(val userId: String = "", val userName: String = "", val followerCount: Int = 0)

data class FeedNodeModel(val id: String = "", val shortcode: String = "", val thumbnailUrl: String? = null, val __typename: String? = null)

data class NotificationModel(val type: NotificationTypes = NotificationTypes.NEW_FOLLOWERS, val users: List<UserModel> = emptyList())
