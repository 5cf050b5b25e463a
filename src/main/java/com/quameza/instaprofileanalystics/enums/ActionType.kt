package com.quameza.instaprofileanalystics.enums

import com.yazilimekibi.instalib.enums.NotificationTypes

/**
 * What a menu item opens: the accounts of one kind of follower change.
 */
enum class ActionType(val followerChange: NotificationTypes?) {
    NONE(null),
    NEW_FOLLOWERS(NotificationTypes.NEW_FOLLOWERS),
    LOST_FOLLOWERS(NotificationTypes.LOST_FOLLOWERS),
    BLOCKED_FOLLOWERS(NotificationTypes.BLOKCED_FOLLOWERS)
}
