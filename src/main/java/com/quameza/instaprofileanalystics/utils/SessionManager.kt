package com.quameza.instaprofileanalystics.utils

import com.google.firebase.firestore.FirebaseFirestore
import com.yazilimekibi.instalib.InstalibSDK

/**
 * The signed-in Instagram account and the app's Firestore.
 */
class SessionManager {
    val currentUser get() = InstalibSDK.getRepository().getCurrentUser()

    val firestore: FirebaseFirestore get() = FirebaseFirestore.getInstance()
}
