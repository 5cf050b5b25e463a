// Stand-in for the Instagram client library: reads "Instagram" from the account file and keeps what it
// fetched in its own SharedPreferences, as JSON.
package com.yazilimekibi.instalib

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.yazilimekibi.instalib.database.models.MediaModel
import com.yazilimekibi.instalib.enums.NotificationTypes
import com.yazilimekibi.instalib.models.FeedNodeModel
import com.yazilimekibi.instalib.models.NotificationModel
import com.yazilimekibi.instalib.models.UserModel
import java.io.File
import java.io.IOException

internal class Repository(context: Context) : IRepository {
    private val store = context.getSharedPreferences("instalib", Context.MODE_PRIVATE)
    private val gson = Gson()

    /** What the account file holds: the account, its followers, followings, posts and the accounts that block it. */
    private class Account(
        val user: UserModel? = null,
        val followers: List<UserModel> = emptyList(),
        val followings: List<UserModel> = emptyList(),
        val blockedBy: List<UserModel> = emptyList(),
        val media: List<MediaModel> = emptyList(),
        val stories: List<FeedNodeModel> = emptyList(),
        val storyViewers: Map<String, List<UserModel>> = emptyMap(),
        val liked: List<FeedNodeModel> = emptyList(),
        val tagged: List<FeedNodeModel> = emptyList()
    )

    private fun fetch(): Account =
        File(System.getProperty("instalib.accountFile", "stubs/instagram-account.json")).reader().use {
            gson.fromJson(it, Account::class.java) ?: throw IOException("empty account file")
        }

    private fun keep(key: String, value: Any?) = store.edit().putString(key, gson.toJson(value)).apply()

    private inline fun <reified T> kept(key: String): T? =
        store.getString(key, null)?.let { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }

    private fun record(userId: String?, type: NotificationTypes, users: List<UserModel>) {
        if (users.isEmpty()) return
        keep("${userId}_$type", users)
        keep("notifications", getNotifications() + NotificationModel(type, users))
    }

    /** The signed-in account stays known while the account file can't be read, as when offline. */
    override fun getCurrentUser() = try {
        fetch().user?.also { keep("user", it) }
    } catch (e: Exception) {
        kept<UserModel>("user")
    }

    override fun getUserFollowersAndFollowingsBatch(userId: String?): Boolean {
        val account = try { fetch() } catch (e: Exception) { return false }
        val before = kept<List<UserModel>>("${userId}_followers")
        if (before != null) {
            val now = account.followers.map { it.userId }
            val blockers = account.blockedBy.map { it.userId }
            val gone = before.filter { it.userId !in now }
            record(userId, NotificationTypes.NEW_FOLLOWERS, account.followers.filter { user -> before.none { it.userId == user.userId } })
            record(userId, NotificationTypes.LOST_FOLLOWERS, gone.filter { it.userId !in blockers })
            record(userId, NotificationTypes.BLOKCED_FOLLOWERS, gone.filter { it.userId in blockers })
        }
        keep("${userId}_followers", account.followers)
        keep("${userId}_followings", account.followings)
        return true
    }

    override fun getLastFollowerChanges(userId: String?, count: Int): Boolean {
        val account = try { fetch() } catch (e: Exception) { return false }
        val before = getFollowers(userId)
        val newest = account.followers.take(count).filter { user -> before.none { it.userId == user.userId } }
        record(userId, NotificationTypes.NEW_FOLLOWERS, newest)
        keep("${userId}_followers", newest + before)
        return true
    }

    override fun getUserStatsBatch(userId: String?): UserModel {
        val account = fetch()
        return UserModel(account.user?.userId ?: "", account.user?.userName ?: "", account.followers.size)
            .also { keep("${userId}_stats", it) }
    }

    override fun getUserMediaDataBatch(userId: String?) = keep("${userId}_media", fetch().media)

    override fun getUserStoriesBatch(userId: String?) = keep("${userId}_stories", fetch().stories)

    override fun getUserArchivedStoryViewersBatch(userId: String?, storyIds: List<String>?) {
        val account = fetch()
        storyIds?.forEach { keep("${userId}_viewers_$it", account.storyViewers[it].orEmpty()) }
    }

    override fun getLikedFeedsBash(userId: String?) = keep("${userId}_liked", fetch().liked)

    override fun getTaggedFeedsBash(userId: String?) = keep("${userId}_tagged", fetch().tagged)

    override fun getNotifications() = kept<List<NotificationModel>>("notifications").orEmpty()

    override fun deleteNotification(type: NotificationTypes) = keep("notifications", getNotifications().filter { it.type != type })

    override fun getFollowers(userId: String?) = kept<List<UserModel>>("${userId}_followers").orEmpty()

    override fun getFollowerChanges(userId: String?, type: NotificationTypes) = kept<List<UserModel>>("${userId}_$type").orEmpty()

    override fun getMedia(userId: String?) = kept<List<MediaModel>>("${userId}_media").orEmpty()

    override fun getStories(userId: String?) = kept<List<FeedNodeModel>>("${userId}_stories").orEmpty()

    override fun getLikedFeeds(userId: String?) = kept<List<FeedNodeModel>>("${userId}_liked").orEmpty()

    override fun getTaggedFeeds(userId: String?) = kept<List<FeedNodeModel>>("${userId}_tagged").orEmpty()
}
