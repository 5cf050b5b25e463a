// Stand-in for the Instagram client library: the batch calls fetch from Instagram and keep what they
// fetched; the other calls read what was kept.
package com.yazilimekibi.instalib

import com.yazilimekibi.instalib.database.models.MediaModel
import com.yazilimekibi.instalib.enums.NotificationTypes
import com.yazilimekibi.instalib.models.FeedNodeModel
import com.yazilimekibi.instalib.models.NotificationModel
import com.yazilimekibi.instalib.models.UserModel

interface IRepository {
    /** The signed-in account, or null when Instagram can't be reached. */
    fun getCurrentUser(): UserModel?

    /** Fetches followers and followings and records the follower changes since the last call. */
    fun getUserFollowersAndFollowingsBatch(userId: String?): Boolean

    /** Fetches only the newest [count] followers and adds those not kept yet. */
    fun getLastFollowerChanges(userId: String?, count: Int): Boolean

    /** Fetches the account with its current follower count. */
    fun getUserStatsBatch(userId: String?): UserModel

    fun getUserMediaDataBatch(userId: String?)

    fun getUserStoriesBatch(userId: String?)

    fun getUserArchivedStoryViewersBatch(userId: String?, storyIds: List<String>?)

    fun getLikedFeedsBash(userId: String?)

    fun getTaggedFeedsBash(userId: String?)

    fun getNotifications(): List<NotificationModel>

    fun deleteNotification(type: NotificationTypes)

    fun getFollowers(userId: String?): List<UserModel>

    /** The accounts of the given kind that the last friendship sync found. */
    fun getFollowerChanges(userId: String?, type: NotificationTypes): List<UserModel>

    fun getMedia(userId: String?): List<MediaModel>

    fun getStories(userId: String?): List<FeedNodeModel>

    fun getLikedFeeds(userId: String?): List<FeedNodeModel>

    fun getTaggedFeeds(userId: String?): List<FeedNodeModel>
}
