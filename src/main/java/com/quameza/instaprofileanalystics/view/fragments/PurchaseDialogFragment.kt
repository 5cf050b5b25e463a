/*
 * Shows a full-screen subscription dialog. It loads prices for three products, lets the user pick
 * one, and buys it through Huawei IAP or Google Play Billing, chosen by what the billing manager
 * reports for the current context. The order of the product ID string array fixes which price row,
 * which selectable layout and which selectedPlan value belong to each product. Purchase results
 * are stored as a premium flag in AppPreferences, reported through resultCallback, and written by
 * savePurchase to a Firestore document keyed by the current user ID. An optional second button
 * shows a rewarded ad and calls openAdCallback instead.
 */
package com.quameza.instaprofileanalystics.view.fragments

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.ProductInfo
import com.quameza.instaprofileanalystics.App
import com.quameza.instaprofileanalystics.AppPreferences
import com.quameza.instaprofileanalystics.R
import com.quameza.instaprofileanalystics.ViewIds
import com.quameza.instaprofileanalystics.events.PurchaseResultEvent
import com.quameza.instaprofileanalystics.view.activities.BaseActivity

class PurchaseDialogFragment : DialogFragment() {

    /**
     * Index into productIds used by the buy button and by savePurchase. It starts at 1, so tapping
     * buy without choosing a plan buys the second product. The three layout click handlers set it
     * to 0, 1 or 2.
     */
    var selectedPlan = 1

    /**
     * Product data kept from the loading step. Each stays null until its store returns data, and
     * the Huawei buy path does nothing while productInfos is null.
     */
    private var productInfos: List<ProductInfo>? = null
    private var skuDetailsList: List<SkuDetails>? = null

    /**
     * Both callbacks are assigned only in create; invoking either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var resultCallback: (success: Boolean) -> Unit
    private lateinit var openAdCallback: () -> Unit

    /**
     * Assigned in create and read once in onCreateView, so it must be set before the view is
     * created.
     */
    private var showSecondButton: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Make it full-screen
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        // Removes all WebView cookies each time the dialog is created; passing null means the
        // completion result is not observed.
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        // Lets back press and outside touches dismiss the dialog.
        isCancelable = true
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_purchase_dialog, container, false)

        //Close button
        view.findViewById<ImageView>(ViewIds.img_close).setOnClickListener {
            dismiss()
        }

        //Underline policy links
        view.findViewById<TextView>(ViewIds.txt_terms).run { paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG }
        view.findViewById<TextView>(ViewIds.txt_privacy).run { paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG }

        view.findViewById<TextView>(ViewIds.txt_terms).setOnClickListener {
            LegalDialogFragment.create(2).show(childFragmentManager, "terms")
        }

        view.findViewById<TextView>(ViewIds.txt_privacy).setOnClickListener {
            LegalDialogFragment.create(1).show(childFragmentManager, "privacy")
        }

        // Index order matters here: entries 0, 1 and 2 feed the one, two and three month price
        // rows and the three plan layouts. The when blocks ignore any entry past index 2.
        val productIds: List<String> = resources.getStringArray(R.array.app_product_ids).asList()
        val billingManager = App.appCompanion.billingManager()
        // Huawei path: prices arrive asynchronously. If the callback gives null, the progress bar
        // stays visible and the plan list stays hidden.
        if (billingManager.isHuawei(requireContext())) {
            billingManager.requestProductInfos(productIds) { productInfos ->
                if (productInfos != null) {
                    this.productInfos = productInfos
                    for (i in productIds.indices) {
                        // A product missing from the result leaves productInfo null, so that row's
                        // price text is set to null and shows empty.
                        val productInfo = productInfos.firstOrNull { info ->
                            info.productId == productIds[i]
                        }

                        when (i) {
                            0 -> view.findViewById<TextView>(ViewIds.txt_one_month_price).text = productInfo?.price
                            1 -> view.findViewById<TextView>(ViewIds.txt_two_month_price).text = productInfo?.price
                            2 -> view.findViewById<TextView>(ViewIds.txt_three_month_price).text = productInfo?.price
                        }
                    }
                    view.findViewById<LinearLayout>(ViewIds.lyt_subtypes).visibility = View.VISIBLE
                    view.findViewById<ProgressBar>(ViewIds.progress_load).visibility = View.GONE
                }
            }
        } else {
            // Google path: if the repository already has SKU details, prices are filled at once
            // with no new connection.
            if (App.billingRepository.skuDetailsList != null) {
                skuDetailsList =  App.billingRepository.skuDetailsList
                for (i in productIds.indices) {
                    val skuDetails = App.billingRepository.skuDetailsList?.firstOrNull { skuDetail ->
                        skuDetail.sku == productIds[i]
                    }

                    when (i) {
                        0 -> view.findViewById<TextView>(ViewIds.txt_one_month_price).text = skuDetails?.price
                        1 -> view.findViewById<TextView>(ViewIds.txt_two_month_price).text = skuDetails?.price
                        2 -> view.findViewById<TextView>(ViewIds.txt_three_month_price).text = skuDetails?.price
                    }
                }
                view.findViewById<LinearLayout>(ViewIds.lyt_subtypes).visibility = View.VISIBLE
                view.findViewById<ProgressBar>(ViewIds.progress_load).visibility = View.GONE
            } else {
                App.billingRepository.setOnConnectionResultListener(null)
                // The connection callback may run after the fragment is detached or its state
                // saved. The guard keeps requireActivity and dismiss from throwing in those
                // states, and views are changed only on the UI thread.
                App.billingRepository.startConnection { responseCode ->

                    if (isAdded && !isStateSaved && activity != null) {

                        requireActivity().runOnUiThread {
                            when (responseCode) {
                                // OK from startConnection is handled as already owned: the premium
                                // flag is stored, a toast is shown and the dialog closes without
                                // calling resultCallback. Any code other than OK or ITEM_NOT_OWNED
                                // changes nothing, so the progress bar remains.
                                BillingClient.BillingResponseCode.OK -> {
                                    AppPreferences.storage.storeBoolean("IS_USER_PREMIUM", true)
                                    Toast.makeText(
                                        requireContext(),
                                        getString(R.string.in_app_item_owned),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    dismiss()
                                }
                                // Only this code shows the plan list on this path, using whatever
                                // SKU details the repository holds after connecting.
                                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                                    this.skuDetailsList =  App.billingRepository.skuDetailsList
                                    for (i in productIds.indices) {
                                        val skuDetails = App.billingRepository.skuDetailsList?.firstOrNull { skuDetail ->
                                            skuDetail.sku == productIds[i]
                                        }
                                        when (i) {
                                            0 -> view.findViewById<TextView>(ViewIds.txt_one_month_price).text = skuDetails?.price
                                            1 -> view.findViewById<TextView>(ViewIds.txt_two_month_price).text = skuDetails?.price
                                            2 -> view.findViewById<TextView>(ViewIds.txt_three_month_price).text = skuDetails?.price
                                        }
                                    }
                                    view.findViewById<LinearLayout>(ViewIds.lyt_subtypes).visibility = View.VISIBLE
                                    view.findViewById<ProgressBar>(ViewIds.progress_load).visibility = View.GONE
                                }
                            }
                        }
                    }
                }
            }
        }


        // Each plan tap sets selectedPlan and gives only the tapped layout the active background.
        // For example, tapping the third layout sets selectedPlan to 2 and resets the other two.
        view.findViewById<RelativeLayout>(ViewIds.lyt_subtype_1).setOnClickListener {
            selectedPlan = 0
            view.findViewById<RelativeLayout>(ViewIds.lyt_subtype_1).setBackgroundResource(R.drawable.background_purchase_item_active)
            view.findViewById<RelativeLayout>(ViewIds.lyt_subtype_2).setBackgroundResource(R.drawable.background_purchase_item)
            view.findViewById<RelativeLayout>(ViewIds.lyt_subtype_3).setBackgroundResource(R.drawable.background_purchase_item)
        }
        view.findViewById<RelativeLayout>(ViewIds.lyt_subtype_2).setOnClickListener {
            selectedPlan = 1
            view.findViewById<RelativeLayout>(ViewIds.lyt_subtype_1).setBackgroundResource(R.drawable.background_purchase_item)
            view.findViewById<RelativeLayout>(ViewIds.lyt_subtype_2).setBackgroundResource(R.drawable.background_purchase_item_active)
            view.findViewById<RelativeLayout>(ViewIds.lyt_subtype_3).setBackgroundResource(R.drawable.background_purchase_item)
        }
        view.findViewById<RelativeLayout>(ViewIds.lyt_subtype_3).setOnClickListener {
            selectedPlan = 2
            view.findViewById<RelativeLayout>(ViewIds.lyt_subtype_1).setBackgroundResource(R.drawable.background_purchase_item)
            view.findViewById<RelativeLayout>(ViewIds.lyt_subtype_2).setBackgroundResource(R.drawable.background_purchase_item)
            view.findViewById<RelativeLayout>(ViewIds.lyt_subtype_3).setBackgroundResource(R.drawable.background_purchase_item_active)
        }

        //Second button
        if (showSecondButton) {
            // The "or" label is shown together with the second button; both keep their layout
            // visibility when showSecondButton is false.
            view.findViewById<RelativeLayout>(ViewIds.lyt_button_2).run {
                visibility = View.VISIBLE
                view.findViewById<TextView>(ViewIds.txt_or).visibility = View.VISIBLE
                setOnClickListener {
                    // Show a rewarded ad; once it is watched, run openAdCallback and close the dialog
                    if (isAdded && activity != null) {
                        (activity as BaseActivity).showRewardedAd { onComplete ->
                            if (onComplete && isAdded) {
                                openAdCallback()
                                dismiss()
                            }
                        }
                    }
                }
            }
        }

        view.findViewById<RelativeLayout>(ViewIds.lyt_button_1).setOnClickListener {
            // Throws IndexOutOfBoundsException if the product array has fewer entries than
            // selectedPlan + 1.
            val productId = productIds[selectedPlan]

            val billingManager = App.appCompanion.billingManager()
            if (billingManager.isHuawei(requireContext())) {
                // The purchase starts only when checkPurchaseState passes true and productInfos
                // has loaded; otherwise the click has no visible effect. productInfo can still be
                // null if the chosen ID was not returned.
                billingManager.checkPurchaseState { isPurchased ->
                    if (isPurchased) {
                        if (productInfos != null) {
                            val productInfo = productInfos!!.firstOrNull { info ->
                                info.productId == productId
                            }
                            billingManager.purchaseHuawei(
                                productInfo,
                                requireActivity()
                            ) { returnCode ->
                                when (returnCode) {
                                    // Purchase succeeded
                                    0 -> {
                                        // For return code 0, saving, the premium flag, the toast,
                                        // resultCallback and dismiss all run inside the Observer
                                        // block passed to this call, not directly in the purchase
                                        // callback.
                                        h.a.a.c.c(
                                            "on_item_purchased", this,
                                            Observer {
                                                it.b {
                                                    //Server'a da verify icin gonderiyoruz - purchase token
                                                    val inAppPurchaseData =
                                                        InAppPurchaseData(
                                                            (it.a() as PurchaseResultEvent)
                                                                .resultInfo()?.inAppPurchaseData
                                                        )
                                                    // Token and order ID fall back to empty strings when
                                                    // null. The SKU field joins product ID and product
                                                    // name with a slash, e.g. "p1" and "Monthly" give
                                                    // "p1/Monthly". The price comes from the loaded
                                                    // productInfo, not from the purchase data.
                                                    savePurchase(
                                                        "huawei",
                                                        price = productInfo?.price,
                                                        true,
                                                        inAppPurchaseData.purchaseToken
                                                            ?: "",
                                                        inAppPurchaseData.productId + "/" + inAppPurchaseData.productName,
                                                        orderID = inAppPurchaseData.orderID
                                                            ?: ""
                                                    )
                                                    AppPreferences.storage
                                                        .storeBoolean(
                                                            "IS_USER_PREMIUM",
                                                            true
                                                        )

                                                    Toast.makeText(
                                                        requireContext(),
                                                        "${getString(R.string.purchase_dialog_success)}",
                                                        Toast.LENGTH_LONG
                                                    ).show()
                                                    resultCallback(true)
                                                    dismiss()
                                                }
                                            }
                                        )
                                    }
                                    // Product already owned
                                    60051 -> {
                                        // Same outcome as success, premium flag, toast,
                                        // resultCallback(true) and dismiss, but nothing is written
                                        // to Firestore.
                                        AppPreferences.storage.storeBoolean("IS_USER_PREMIUM", true)
                                        Toast.makeText(
                                            requireContext(),
                                            getString(R.string.purchase_dialog_already),
                                            Toast.LENGTH_LONG
                                        ).show()
                                        resultCallback(true)
                                        dismiss()
                                    }
                                    else -> {
                                        // Every other return code reports failure through
                                        // resultCallback(false) and closes the dialog.
                                        Toast.makeText(
                                            requireContext(),
                                            "${getString(R.string.purchase_dialog_fail)}",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        resultCallback(false)
                                        dismiss()
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                //Google in-app purchase
                val preferences = App.billingRepository
                // skuDetails is null when the chosen SKU was never loaded; it is passed to
                // launchPurchaseFlow as is.
                val skuDetails =
                    preferences.skuDetailsList?.firstOrNull { skuDetail ->
                        skuDetail.sku == productId
                    }

                preferences.setOnPurchaseCompletedListener(null)
                preferences.launchPurchaseFlow(requireActivity(), skuDetails) { responseCode, purchase ->
                    when (responseCode) {
                        BillingClient.BillingResponseCode.OK -> {

                            // Only an OK response with a non-null purchase while still attached
                            // stores premium, calls resultCallback(true) and saves a record marked
                            // verified. resultCallback runs before the Firestore write is started.
                            // Non-OK responses never call resultCallback; they are only logged to
                            // Crashlytics.
                            if (isAdded && activity != null && purchase != null) {
                                AppPreferences.storage.storeBoolean("IS_USER_PREMIUM", true)
                                resultCallback(true)
                                val isVerified = true
                                savePurchase(
                                    "google",
                                    price = skuDetails?.price,
                                    isVerified,
                                    purchaseToken = purchase.purchaseToken,
                                    skuId = purchase.sku,
                                    orderID = purchase.orderId
                                )

                            } else {
                                FirebaseCrashlytics.getInstance()
                                    .log("can not call purchase verification service")
                            }
                        }

                        else -> {
                            FirebaseCrashlytics.getInstance().log(
                                "can not call purchase verification service, responseCode:" +
                                        responseCode
                            )
                        }
                    }
                    // The dialog closes after any response code. The isStateSaved check avoids the
                    // IllegalStateException that dismiss throws once state is saved.
                    if (!isStateSaved) {
                        dismiss()
                    }
                }
            }
        }

        return view
    }


    /**
     * Completion listener for the Firestore write that takes no action, so the write's success or
     * failure is not inspected here.
     */
    object SaveCompleteListener : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
        }
    }


    /**
     * Builds a flat map of purchase fields and writes it to the app_purchase collection. The
     * packet label comes from selectedPlan: 0 gives "1 week", 1 gives "1 month", and any other
     * value gives "3 months".
     */
    private fun savePurchase(
        service: String,
        price: String?,
        isVerified: Boolean,
        purchaseToken: String,
        skuId: String,
        orderID: String
    ) {
        val user: HashMap<String, Any?> = hashMapOf()

        user["service"] = service
        val productName = when (selectedPlan) {
            0 -> "1 week"
            1 -> "1 month"
            else -> "3 months"
        }
        user["packet"] = productName
        user["amount"] = price
        user["userId"] = BaseActivity.sessionManager.currentUser?.userId
        user["userName"] = BaseActivity.sessionManager.currentUser?.userName
        user["isVerified"] = isVerified
        user["purchaseToken"] = purchaseToken
        user["skuId"] = skuId
        user["orderId"] = orderID

        // The document ID is the user ID turned into a string, so a null currentUser yields the
        // document "null". Firestore set replaces the whole document, so a later purchase by the
        // same user overwrites the earlier record.
        BaseActivity.sessionManager.firestore
            .collection("app_purchase")
            .document(BaseActivity.sessionManager.currentUser?.userId.toString())
            .set(user)
            .addOnCompleteListener(SaveCompleteListener)
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to full width and height. This is done in onStart, when the
        // dialog window exists, and adds to the full-screen style set in onCreate.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    // View cache'i temizle
    private var widgetCache: HashMap<Any, Any>? = null

    fun clearWidgetCache() {
        widgetCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearWidgetCache()
    }


    companion object {
        /**
         * Assigns the callbacks and the second-button flag directly on the new instance before
         * returning it, so the caller only needs to show the result. These values are not placed
         * in the fragment's arguments Bundle.
         */
        fun create(
            showSecondButton: Boolean,
            resultCallback: (success: Boolean) -> Unit,
            openAdCallback: () -> Unit
        ): DialogFragment {
            return PurchaseDialogFragment().apply {
                this.resultCallback = resultCallback
                this.openAdCallback = openAdCallback
                this.showSecondButton = showSecondButton
            }
        }
    }
}
