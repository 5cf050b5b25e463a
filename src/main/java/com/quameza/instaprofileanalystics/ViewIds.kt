/*
 * Collects layout view ids from R in one object so that screens and tests can refer to them by
 * these names. Each value is read from the generated R class when the object is first touched and
 * holds the plain resource int.
 */
package com.quameza.instaprofileanalystics

/**
 * The view ids that the screens look up.
 */
object ViewIds {
    val SMART_AD_BANNER = R.id.smart_ad_banner
    val img_close = R.id.img_close
    val txt_terms = R.id.txt_terms
    val txt_privacy = R.id.txt_privacy
    val txt_one_month_price = R.id.txt_one_month_price
    val txt_two_month_price = R.id.txt_two_month_price
    val txt_three_month_price = R.id.txt_three_month_price
    val lyt_subtypes = R.id.lyt_subtypes
    val progress_load = R.id.progress_load
    val lyt_subtype_1 = R.id.lyt_subtype_1
    val lyt_subtype_2 = R.id.lyt_subtype_2
    val lyt_subtype_3 = R.id.lyt_subtype_3
    val lyt_button_1 = R.id.lyt_button_1
    val lyt_button_2 = R.id.lyt_button_2
    val txt_or = R.id.txt_or
    val txtLikeCount = R.id.txtLikeCount
    val txtCommentCount = R.id.txtCommentCount
    val imgTypeIndicator = R.id.imgTypeIndicator
    val txtTitle = R.id.txtTitle
    val recyclerviewMenu = R.id.recyclerviewMenu
    val checkbox = R.id.checkbox
}
