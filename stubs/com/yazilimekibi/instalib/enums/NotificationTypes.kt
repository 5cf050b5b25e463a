// Stand-in for the Instagram client library: the kinds of follower change a friendship sync records.
package com.yazilimekibi.instalib.enums

enum class NotificationTypes { NEW_FOLLOWERS, LOST_FOLLOWERS, BLOKCED_FOLLOWERS }
