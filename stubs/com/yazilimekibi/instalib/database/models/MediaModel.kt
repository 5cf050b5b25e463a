// Stand-in for the Instagram client library: a post of the account, as its local store keeps it.
package com.yazilimekibi.instalib.database.models

data class MediaModel(
    val id: String = "",
    val shortcode: String = "",
    val thumbnailUrl: String? = null,
    val type: String? = null,
    val likeCount: Int = 0,
    val commentCount: Int = 0
)
