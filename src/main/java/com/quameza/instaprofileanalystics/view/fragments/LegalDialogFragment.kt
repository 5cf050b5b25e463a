/*
 * Shows one legal page in a WebView dialog, choosing the URL from the type argument.
 */
package com.quameza.instaprofileanalystics.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.quameza.instaprofileanalystics.R

/**
 * The privacy policy (type 1) or the terms of use (type 2), as web pages.
 */
class LegalDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            // Any type other than 1, not only 2, loads the terms of use.
            loadUrl(getString(if (requireArguments().getInt("type") == 1) R.string.privacy_policy_url else R.string.terms_of_use_url))
        }

    companion object {
        /**
         * Passing type through arguments lets it survive the fragment's recreation.
         */
        fun create(type: Int) = LegalDialogFragment().apply { arguments = bundleOf("type" to type) }
    }
}
