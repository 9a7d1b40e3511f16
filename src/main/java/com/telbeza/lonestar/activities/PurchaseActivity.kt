/*
 * Runs the purchase and restore screen for the current title: onCreate picks one of two layouts,
 * and once the title manager connection is up, title data, product ids, views and billing are set
 * up in turn. The billing inventory callback fills in the store price, the SKU list and the newest
 * owned purchase, which then steer the purchase button and the restore link. Receipt verification
 * tells a purchase from a restore by whether the purchase button is clickable. It then returns the
 * result with code 2 and finishes. An optional product carousel can be swapped for a search bar
 * that filters it.
 */
package com.telbeza.lonestar.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.telbeza.Lonestar.fmcc.R
import com.telbeza.lonestar.adapters.CarouselAdapter
import com.telbeza.lonestar.analytics.AnalyticsTracker
import com.telbeza.lonestar.analytics.EventParams
import com.telbeza.lonestar.billing.BillingManager
import com.telbeza.lonestar.billing.BillingModel
import com.telbeza.lonestar.billing.PurchaseUtils
import com.telbeza.lonestar.managers.CatalogManager
import com.telbeza.lonestar.purchase.PurchaseManager
import com.telbeza.lonestar.remote.ConnectionListener
import com.telbeza.lonestar.remote.TitleManagerApi
import com.telbeza.lonestar.remote.TitleManagerConnection
import com.telbeza.lonestar.util.AppUtils
import com.telbeza.lonestar.util.DialogHelper
import com.telbeza.lonestar.util.InternetChecker
import com.telbeza.lonestar.util.AppPrefs as PrefUtils
import com.telbeza.lonestar.repository.models.Product

import it.sephiroth.android.library.tooltip.Tooltip

import java.util.ArrayList

import org.json.JSONObject

class PurchaseActivity : BaseActivity() {

    private lateinit var closeButton: ImageView
    private lateinit var titleLogo: ImageView
    private lateinit var purchaseMsgOne: TextView

    private lateinit var purchaseMsgTwo: TextView
    private lateinit var restoreText: TextView

    private lateinit var purchaseButton: Button

    /**
     * Assigned only by setupCarousel when showCarousel is true; setupSearch, which also uses them,
     * is reachable only from listeners attached there.
     */
    private lateinit var carouselView: RecyclerView
    private lateinit var carouselAdapter: CarouselAdapter

    /**
     * Created in onCreate and shared by every title manager call, all of which go through
     * titleManagerApi; prepareToFinish disconnects it on the purchase-result path.
     */
    private lateinit var titleManagerConnection: TitleManagerConnection

    //For Search Details
    private lateinit var previousScreenButton: ImageView
    /**
     * Looked up again on each setupSearch call.
     */
    private lateinit var searchView: SearchView
    private lateinit var filterButton: ImageButton
    private lateinit var filterTextView: TextView
    /**
     * Comes from the show_carousel extra, true when it is absent. It picks the layout, decides
     * whether setupCarousel does anything, and decides whether the sample-topics link is built.
     */
    private var showCarousel = false

    /**
     * Holds the newest owned purchase among inAppProductIds, set by onInventoryLoaded. It is null
     * before that or when nothing matched. While null, the restore link reports failure and the
     * purchase button launches billing without further checks.
     */
    private var purchase: Purchase? = null
    /**
     * Holds the SKU details from the last inventory load; buildPurchaseHtml searches it and
     * returns false while it is null.
     */
    private var purchases: ArrayList<SkuDetails>? = null
    /**
     * Starts as the current edition's in-app id from loadProductInfo and is replaced by the first
     * SKU of the newest owned purchase. It feeds restore, analytics and the returned result.
     */
    private var productId = ""
    /**
     * Holds the catalogue price from loadProductInfo, overwritten with the store's formatted price
     * once the SKU details load.
     */
    private var price = ""
    /**
     * Holds the stored customer id, with "anonymous" replaced by an empty string in
     * loadProductInfo.
     */
    private var customerId = ""
    /**
     * Holds one id per edition from collectInAppProductIds. Billing gets them as the SKUs to
     * query, and they are used again to pick out this title's purchases.
     */
    private val inAppProductIds = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra means the carousel is shown.
        showCarousel = intent.getBooleanExtra("show_carousel", true)
        if (showCarousel) {
            setContentView(com.telbeza.Lonestar.fmcc.R.layout.activity_purchase_with_carousel)
        } else {
            setContentView(com.telbeza.Lonestar.fmcc.R.layout.activity_purchase_without_carousel)
        }

        // These views are looked up before connecting because setupViews uses them once connected;
        // carousel and search views are looked up only in setupCarousel and setupSearch.
        closeButton = findViewById(com.telbeza.Lonestar.fmcc.R.id.btn_close)
        purchaseMsgOne = findViewById(com.telbeza.Lonestar.fmcc.R.id.txt_purchase_restore_msg_one)
        restoreText = findViewById(com.telbeza.Lonestar.fmcc.R.id.txt_restore)
        titleLogo = findViewById(com.telbeza.Lonestar.fmcc.R.id.img_title_logo)
        purchaseMsgTwo =
            findViewById(com.telbeza.Lonestar.fmcc.R.id.txt_purchase_restore_msg_two)
        purchaseButton = findViewById(com.telbeza.Lonestar.fmcc.R.id.btn_purchase_now)

        // All further setup waits for onConnected, so until then the buttons have no listeners and
        // billing is not initialised.
        titleManagerConnection = TitleManagerConnection(applicationContext)
        titleManagerConnection.connect(object : ConnectionListener {
            override fun onDisconnected() {
                // Do Nothing
            }

            // The order matters here. loadTitleData sets currentTitle, which loadProductInfo
            // reads. loadProductInfo fills inAppProductIds, which setupBilling passes to the
            // billing model.
            override fun onConnected() {
                loadTitleData()
                loadProductInfo()
                setupViews()
                setupBilling()
            }
        })
    }


    /**
     * Runs from onConnected after loadProductInfo, so price and productId still hold catalogue
     * values when the messages are first filled.
     */
    private fun setupViews() {
        loadTitleLogo()

        // Setup Close Button Click
        closeButton.setOnClickListener {
            onBackPressed()
        }
        val tuple = PurchaseManager.getInstance(applicationContext)
        // An existing purchase shows the thank-you text. Otherwise, only in the layout without a
        // carousel, the first message gets a link back to the sample topics.
        val isPurchased = tuple.isPurchased()!!
        if (isPurchased) {
            purchaseMsgOne.text = resources.getString(R.string.msg_thank)
        } else {
            if (!showCarousel) {
                val purchaseMsgOneSpannable = SpannableString(
                    resources.getString(R.string.link_sample_topic)
                )
                try {
                    // Characters 22 to 40 become a dark grey, underlined link. If the string is
                    // shorter than 40 characters, setSpan throws and the catch logs it, so the
                    // text keeps only the spans set before the failure.
                    purchaseMsgOneSpannable.setSpan(
                        object : URLSpan(resources.getString(R.string.tooltip_purchase_access)) {
                            // Besides the URLSpan's own click handling, this closes the screen
                            // through returnToSampleTopics.
                            override fun onClick(widget: View) {
                                super.onClick(widget)
                                returnToSampleTopics()
                            }
                        },
                        22, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    purchaseMsgOneSpannable.setSpan(
                        UnderlineSpan(),
                        22, 40, 0
                    )
                    purchaseMsgOneSpannable.setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                this,
                                R.color.dark_grey
                            )
                        ),
                        22, 40, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                purchaseMsgOne.text = purchaseMsgOneSpannable
                // LinkMovementMethod is what lets the span receive taps inside the TextView.
                purchaseMsgOne.movementMethod = LinkMovementMethod.getInstance()
            }
        }
        // The catalogue price, until the store's price replaces it.
        purchaseMsgTwo.text = resources.getString(R.string.msg_purchase) + " " + price
        // Setup Restore Link
        val restoreSpannable = SpannableString(
            resources.getString(R.string.link_restore)
        )
        try {
            // Characters 19 to 35 become the tappable, underlined, bold, light grey part. A
            // shorter string makes setSpan throw, and the catch leaves the remaining spans unset.
            restoreSpannable.setSpan(
                object : URLSpan(resources.getString(R.string.link_restore)) {
                    override fun onClick(widget: View) {
                        super.onClick(widget)
                        var title: String
                        var message: String

                        // Offline, this shows a connection alert. Online with no owned purchase,
                        // the restore is reported unsuccessful. With a purchase and no earlier
                        // successful restore, billing is started instead. Otherwise the
                        // already-purchased dialog shows.
                        if (InternetChecker.isConnected()) {
                            trackEvent("Clicked Restore")
                            if (purchase == null) {
                                title = resources.getString(R.string.restore_unsuccess_title)
                                message = resources.getString(R.string.restore_unsuccess_msg)
                            } else {
                                if (!PrefUtils.getRestoreSuccessStatus()) {
                                    // Being unclickable marks this flow as a restore, because
                                    // onReceiptVerified reads isClickable to choose between the
                                    // purchase and restore outcomes.
                                    purchaseButton.isClickable = false

                                    // Returns before the dialog below, so starting the restore
                                    // shows no dialog.
                                    BillingManager.instance.purchase(productId)
                                    return
                                }
                                title = resources.getString(R.string.already_purchased_title)
                                message = resources.getString(R.string.already_purchased_msg)
                            }
                        } else {
                            title = "Alert"
                            message = "Please check your internet connection"
                        }

                        DialogHelper.showDialog(this@PurchaseActivity, title, message)
                    }
                },
                19, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            restoreSpannable.setSpan(
                UnderlineSpan(),
                19, 35, 0
            )
            restoreSpannable.setSpan(
                StyleSpan(Typeface.BOLD),
                19, 35, 0
            )
            restoreSpannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.light_grey)),
                19, 35, Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        restoreText.text = restoreSpannable
        restoreText.movementMethod = LinkMovementMethod.getInstance()
        restoreText.highlightColor = Color.TRANSPARENT

        // Does nothing when the carousel is hidden.
        setupCarousel(showCarousel)

        // Setup Purchase Button
        purchaseButton.setOnClickListener {
            // Check if person already purchased
            if (purchase == null || buildPurchaseHtml()) {
                // Reached when no owned purchase is known, or when buildPurchaseHtml finds the
                // current edition's product on offer and not covered. For example, an owned first
                // SKU equal to currentEditionInAppProductID gives false and shows the
                // already-purchased dialog instead.
                trackEvent("Clicked Purchase")
                // The flag and the analytics user type are recorded before billing is launched,
                // whatever the flow's outcome.
                PrefUtils.setPurchaseAttempted(true)
                identifyUserType("purchase_attempted")
                // The button can only be tapped while clickable, so this flow reaches
                // onReceiptVerified with isClickable true, which is the purchase case.
                BillingManager.instance.launchPurchaseFlow(this, currentTitle.currentEditionInAppProductID)
            } else {
                DialogHelper.showDialog(
                    this,
                    resources.getString(R.string.already_purchased_title),
                    resources.getString(R.string.already_purchased_msg)
                )
            }
        }
    }

    /**
     * The model carries the customer id and the device's secure Android id along with the SKUs.
     * The callbacks update this screen: inventory sets the price and purchase, completion logs
     * analytics, and verification closes the screen or shows an error.
     */
    private fun setupBilling() {
        // Setup the billing model
        val data = BillingModel().apply {
            setSessionId(PrefUtils.getCustomerId())
            setAccountId(AppUtils.getSecureAndroidId(this@PurchaseActivity))
            setInAppSkus(inAppProductIds)
        }
        BillingManager.instance.initialize(data, object : BillingManager.BillingCallback {

            override fun onInventoryLoaded(
                success: Boolean,
                config: BillingModel,
                message: String,
                purchaseType: String
            ) {
                // A failed load shows the setup dialog but does not return, so the code below
                // still reads whatever skuDetails the config holds.
                if (!success) {
                    DialogHelper.showDialog(
                        this@PurchaseActivity,
                        resources.getString(R.string.dialog_title_payment_setup),
                        resources.getString(R.string.dialog_msg_payment_setup)
                    )
                }
                purchases = config.skuDetails
                try {
                    // If no SKU detail matches productId, the !! throws and the outer catch skips
                    // everything below, leaving price, purchase and productId unchanged.
                    val product = PurchaseUtils.lookup.findSkuDetails(productId, config.skuDetails)!!
                    price = product.price
                    purchaseMsgTwo.text =
                        resources.getString(R.string.msg_purchase) + " " + price

                    val purchaseMsgTwoSpannable = SpannableString(
                        resources.getString(R.string.msg_purchase) +
                                " " + price
                    )
                    try {
                        // Characters 18 to 25 open a tooltip on tap. If the message plus price is
                        // shorter than 25 characters, the inner catch logs the failure; the
                        // spannable is still shown and the purchase lookup still runs.
                        purchaseMsgTwoSpannable.setSpan(
                            object : URLSpan(resources.getString(R.string.tooltip_purchase_access)) {
                                override fun onClick(widget: View) {
                                    super.onClick(widget)
                                    val builder =
                                        Tooltip.Builder(101)
                                    builder.anchor(
                                        widget,
                                        Tooltip.Gravity.TOP
                                    )
                                    // The tooltip sits above the tapped text and closes on a touch
                                    // inside or outside it, or after 4000 ms. It appears after 400
                                    // ms, activates after 900 ms and is at most 600 wide.
                                    val displayTime =
                                        Tooltip.ClosePolicy()
                                    displayTime.insidePolicy(true, false)
                                    displayTime.outsidePolicy(
                                        true,
                                        false
                                    )
                                    builder.closePolicy(displayTime, 4000L)
                                    builder.activateDelay(900L)
                                    builder.showDelay(400L)
                                    builder.text(resources.getString(R.string.tooltip_purchase_access))
                                    builder.maxWidth(600)
                                    builder.withStyleId(R.style.ToolTipLayoutDefaultStyle_)
                                    builder.withArrow(true)
                                    builder.withOverlay(false)
                                    builder.build()
                                    Tooltip.make(
                                        this@PurchaseActivity,
                                        builder
                                    ).show()
                                }
                            },
                            18, 25,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        purchaseMsgTwoSpannable.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    this@PurchaseActivity,
                                    R.color.dark_grey
                                )
                            ),
                            18, 25, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    purchaseMsgTwo.text = purchaseMsgTwoSpannable
                    purchaseMsgTwo.movementMethod =
                        LinkMovementMethod.getInstance()

                    // Find the purchases of this title's in-app products
                    val relevantPurchases = ArrayList<Purchase>()
                    // findPurchase gives at most one purchase per in-app id, and ids without one
                    // are skipped.
                    for (i in inAppProductIds.indices) {
                        val relevantPurchase =
                            PurchaseUtils.lookup.findPurchase(inAppProductIds[i], config.purchases)
                        relevantPurchase?.let { relevantPurchases.add(it) }
                    }

                    // Newest purchase first
                    if (relevantPurchases.size > 1) {
                        relevantPurchases.sortWith(PurchaseTimeComparator.instance)
                    }

                    // With no matching purchase, index 0 throws and the catch leaves purchase and
                    // productId as they were. For example, purchases at times 100 and 200 sort as
                    // 200, 100, so the one at 200 supplies productId.
                    purchase = relevantPurchases[0]
                    productId = purchase?.skus?.get(0) ?: productId
                } catch (error: Exception) {
                    error.printStackTrace()
                }
            }

            // A failure shows the setup dialog. Only the event name "Purchase Successful" is
            // logged to analytics, with productId as the purchased product.
            override fun onPurchaseComplete(
                success: Boolean,
                eventName: String
            ) {
                if (!success) {
                    DialogHelper.showDialog(
                        this@PurchaseActivity,
                        resources.getString(R.string.dialog_title_payment_setup),
                        resources.getString(R.string.dialog_msg_payment_setup)
                    )
                }
                if (eventName == "Purchase Successful") {
                    val params = HashMap<String, String>()
                    params["Purchased Product"] = productId
                    val jsonObject = EventParams.toJson(params)
                    logEvent(eventName, jsonObject)
                }
            }

            override fun onReceiptVerified(
                success: Boolean,
                isPurchase: Boolean,
                message: String,
                config: BillingModel
            ) {
                // When success is true, only the wait progress is shown. When false, showProgress
                // is called with false, and then either the outcome is recorded and the screen
                // closes (isPurchase) or message is shown under the app's short name.
                if (success) {
                    DialogHelper.showProgress(
                        this@PurchaseActivity,
                        resources.getString(R.string.msg_receipt_verify_wait),
                        true
                    )
                } else {
                    DialogHelper.showProgress(this@PurchaseActivity, "", false)
                    if (isPurchase) {
                        var action: String
                        var target: String

                        // Clickable means the flow began from the purchase button; the restore
                        // link makes the button unclickable before starting billing.
                        if (purchaseButton.isClickable) {
                            Toast.makeText(
                                this@PurchaseActivity,
                                resources.getString(
                                    R.string.msg_purchase_success
                                ),
                                Toast.LENGTH_LONG
                            ).show()
                            purchaseButton.isClickable = false
                            purchaseButton.setTextColor(
                                ContextCompat.getColor(
                                    this@PurchaseActivity,
                                    R.color.inapp_btn_lbl_disable
                                )
                            )
                            action = "purchase"
                            target = productId
                        } else {
                            // The stored restore flag makes later restore taps show the
                            // already-purchased dialog instead of starting billing again.
                            purchaseButton.isClickable = true

                            PrefUtils.setRestoreSuccessStatus(true)

                            Log.i(
                                "PurchaseActivity",
                                "Restore Success :: " + PrefUtils.getRestoreSuccessStatus()
                            )
                            Toast.makeText(
                                this@PurchaseActivity,
                                resources.getString(
                                    R.string.msg_restore_success
                                ),
                                Toast.LENGTH_LONG
                            ).show()
                            action = "restore"
                            target = productId
                        }
                        // This finishes the activity, but identifyUserType and
                        // appendPurchasedProduct still run afterwards because finish() does not
                        // end this method.
                        returnPurchaseResult(action, target)
                        identifyUserType("purchased")
                        appendPurchasedProduct(productId)

                    } else {
                        var title = resources.getString(R.string.shortName)
                        // A restore marked the button unclickable; it takes taps again.
                        purchaseButton.isClickable = true
                        DialogHelper.showDialog(this@PurchaseActivity, title, message)
                    }
                }
            }
        })
    }

    /**
     * Loads the title logo, for the purchased edition when there is one.
     */
    private fun loadTitleLogo() {
        // Without a connected title manager, no logo is loaded and the layout's image stays.
        val titleManager = titleManagerApi ?: return
        val customerId = PrefUtils.getCustomerId()
        val name = resources.getString(R.string.product_key_name)
        val logo: Bitmap? = run {
            val tuple = PurchaseManager.getInstance(this)
            val isPurchased = tuple.isPurchased()!!
            // For example, with product_key_name "key" and stored edition "2", the cover key is
            // "key.2" and the third argument is true. Otherwise the title's sample is used and the
            // third argument follows isPurchased.
            if (isPurchased && PrefUtils.getPurchasedEdition() != null) {
                titleManager.loadCoverImage(
                    customerId,
                    name + "." + PrefUtils.getPurchasedEdition(),
                    true
                )
            } else {
                currentTitle?.let {
                    titleManager.loadCoverImage(customerId, name + "." + it.sample, isPurchased)
                }
            }
        }
        // A null image, including when currentTitle is null, leaves the existing logo in place.
        if (logo != null) {
            titleLogo.setImageBitmap(logo)
        }
    }

    /**
     * Hands the purchase or restore result back to the caller and closes the screen.
     *
     * @param action         - "purchase" or "restore"
     * @param inAppProductId - product id
     */
    private fun returnPurchaseResult(action: String, inAppProductId: String) {
        // The receipt is the owned purchase's JSON, or null when none was found. Result code 2 is
        // shared with returnToSampleTopics, which sets view_sample_topics instead of these extras.
        val userId = PrefUtils.getCustomerId()
        val receiptData = purchase?.originalJson
        val intent = Intent()
        intent.putExtra("inapp_purchase_action", action)
        intent.putExtra("receipt_data", receiptData)
        intent.putExtra("user_id", userId)
        intent.putExtra("inapp_product_id", inAppProductId)
        setResult(2, intent)
        if (!receiptData.isNullOrEmpty()) {
            // Saved only when a receipt exists, and before prepareToFinish disconnects, since
            // titleManagerApi yields null unless the connection reports connected.
            recordPurchase(userId, receiptData, inAppProductId)
        }
        prepareToFinish()
        finish()
    }

    /**
     * Releases the title manager binding once the purchase has been stored with it.
     */
    private fun prepareToFinish() {
        titleManagerConnection.disconnect()
    }

    /**
     * log an event to the analytics.
     *
     * @param event        - event name to be logged
     * @param eventDetails - event details in JSON format.
     */
    private fun logEvent(event: String, eventDetails: JSONObject) {
        AnalyticsTracker.getInstance(this).trackEventWithProperties(event, eventDetails)
    }



    /**
     * Setup the product carousel and its search controls.
     *
     * @param showCarousel - if true, show the carousel
     */
    private fun setupCarousel(showCarousel: Boolean) {
        // Does nothing for the layout without a carousel. An exception while wiring is logged, and
        // the later wiring steps are not done.
        if (showCarousel) {
            try {
                carouselView = findViewById(R.id.carousel_recycler_view)
                carouselView.setHasFixedSize(true)
                carouselView.layoutManager = LinearLayoutManager(
                    applicationContext,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )

                // The same product array is captured by all three listeners and later restored as
                // the full search set.
                val productList = CatalogManager.getInstance(this@PurchaseActivity).getProducts()

                // specify an adapter
                carouselAdapter = CarouselAdapter(this@PurchaseActivity, productList)
                carouselView.adapter = carouselAdapter

                // Setup Back Button Click
                previousScreenButton = findViewById(R.id.btn_previous)
                // The back button, filter button and header all call setupSearch, which toggles
                // the search bar open or closed.
                previousScreenButton.setOnClickListener { setupSearch(productList) }

                // Setup Filter Button Click
                filterButton = findViewById(R.id.btn_filter)
                filterButton.setOnClickListener { setupSearch(productList) }

                // Setup Carousel Header Click
                filterTextView = findViewById(R.id.txt_carousel_header)
                filterTextView.setOnClickListener { setupSearch(productList) }
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }

    /**
     * Toggles the search bar, hiding the purchase views while searching and restoring them after.
     *
     * @param productArray - the array of products to search in.
     */
    private fun setupSearch(productArray: Array<Product>) {
        searchView = findViewById(R.id.carousel_search)
        // The search bar's current visibility decides the direction: if visible, search closes and
        // the purchase views return; if hidden, search opens and they are hidden.
        if (searchView.visibility == View.VISIBLE) {
            previousScreenButton.visibility = View.GONE
            searchView.visibility = View.GONE

            titleLogo.visibility = View.VISIBLE
            filterButton.visibility = View.VISIBLE
            filterTextView.visibility = View.VISIBLE

            purchaseMsgOne.visibility = View.VISIBLE

            purchaseMsgTwo.visibility = View.VISIBLE

            purchaseButton.visibility = View.VISIBLE

            restoreText.visibility = View.VISIBLE

            // Clearing the query and reloading the full array happen 200 ms later on this thread's
            // looper, after the views above have switched back.
            Handler().postDelayed({
                searchView.setQuery("", false)
                carouselAdapter.updateProducts(productArray)
                carouselAdapter.filter.filter("")
            }, 200)

        } else {
            previousScreenButton.visibility = View.VISIBLE
            searchView.visibility = View.VISIBLE
            // Gives the search field focus at once, as if touched.
            searchView.requestFocusFromTouch()
            searchView.queryHint = "Type keyword"

            filterTextView.visibility = View.GONE
            filterButton.visibility = View.GONE

            titleLogo.visibility = View.GONE

            purchaseMsgOne.visibility = View.GONE

            purchaseMsgTwo.visibility = View.GONE

            purchaseButton.visibility = View.GONE

            restoreText.visibility = View.GONE
        }


        // The listener is replaced on every toggle, each time with the same array.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String): Boolean {
                // An emptied query hides the keyboard. Every change first reloads the full array
                // into the adapter, then filters it by the query.
                if (TextUtils.isEmpty(query)) {
                    hideKeyboard()
                }
                carouselAdapter.updateProducts(productArray)
                carouselAdapter.filter.filter(query)
                // Returning false leaves SearchView's default handling in place.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
    }

    /**
     * Store the purchase with the title manager
     *
     * @param userId      - customer id
     * @param receiptData - purchase receipt
     * @param productId   - product id
     */
    private fun recordPurchase(userId: String, receiptData: String, productId: String) {
        // Skipped when titleManagerApi is null.
        titleManagerApi?.savePurchase(userId, receiptData, productId)
    }

    /**
     * @return handle to the title manager, or null when it is not connected
     */
    private val titleManagerApi: TitleManagerApi?
        get() {
            // Checked on every access; callers get null whenever isConnected reports false.
            var api: TitleManagerApi? = null
            val isServiced = titleManagerConnection.isConnected()!!
            if (isServiced) {
                api = titleManagerConnection.getManager()
            }
            return api
        }

    /**
     * Logs an analytics event with the given name.
     */
    private fun trackEvent(eventName: String) {
        AnalyticsTracker.getInstance(this@PurchaseActivity).trackEvent(eventName)
    }

    /**
     * Reports the user's type for the current customer to analytics.
     */
    private fun identifyUserType(userType: String) {
        // Sends an identify call with userType for the stored customer id. It is used with
        // "purchase_attempted" and "purchased".
        val customerId = PrefUtils.getCustomerId()
        val params = HashMap<String, String>()
        params["userType"] = userType
        val jsonObject = EventParams.toJson(params)
        AnalyticsTracker.getInstance(this@PurchaseActivity).identify(applicationContext, customerId, jsonObject)
    }

    /**
     * Records the purchased product in analytics.
     *
     * @param sku - purchased product id
     */
    private fun appendPurchasedProduct(sku: String) {
        AnalyticsTracker.appendUserProperty("purchasedProducts", sku)
    }

    private fun hideKeyboard() {
        // Hide the keyboard if a view has focus
        val view = currentFocus
        // With no focused view there is no window token to hide from, so nothing happens.
        if (view != null) {
            val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Checks whether the title's current in-app product can be bought.
     *
     * @return - true when the product is in the SKU list and the active purchase does not
     * already cover it, false otherwise.
     */
    private fun buildPurchaseHtml(): Boolean {
        // Stays false when purchases is null or no SKU matches the current edition's id.
        var canPurchase = false
        purchases?.forEach {
            if (it.sku == currentTitle.currentEditionInAppProductID) {
                // contains is a substring check on the first owned SKU. For example, owned "abc.2"
                // with current "abc.2" gives false, and owned "abc.1" gives true. An exception
                // here also gives false.
                try {
                    // The active purchase may already cover this product
                    if (purchase == null || !purchase?.skus!![0].contains(currentTitle.currentEditionInAppProductID)) {
                        canPurchase = true
                    }
                } catch (error: Exception) {
                    error.printStackTrace()
                    canPurchase = false
                }
            }
        }
        return canPurchase
    }

    /**
     * Result code 2 with only view_sample_topics set, so the caller receives no purchase extras.
     */
    private fun returnToSampleTopics() {
        val intent = Intent()
        intent.putExtra("view_sample_topics", true)
        setResult(2, intent)
        finish()
    }

    /**
     * Editions with null inAppProducts, and first products without a productId, add nothing. It
     * reads currentTitle, so it needs loadTitleData to have run.
     */
    private fun collectInAppProductIds() {
        // Collect the first in-app product id of each edition
        currentTitle?.editions?.forEach { edition ->
            edition.inAppProducts?.let { inAppProducts ->
                val inAppProduct = inAppProducts[0]
                if (inAppProduct.productId != null) {
                    inAppProductIds.add(inAppProduct.productId)
                }
            }
        }
    }

    /**
     * Sets customerId, productId and price for the current edition, then collects one in-app id
     * per edition.
     */
    private fun loadProductInfo() {
        // Get the unique id of the customer
        customerId = PrefUtils.getCustomerId()
        // A stored "anonymous" id ends up as an empty customerId.
        if (customerId == "anonymous") {
            customerId = ""
        }
        val name = resources.getString(R.string.product_key_name)
        val pri: String = resources.getString(R.string.in_app_purchase_key)

        // Get the In-App-Purchase Product ID and price
        productId = currentTitle.currentEditionInAppProductID
        price = currentTitle.currentEditionInAppPrice
        resources.getString(R.string.shortName)

        collectInAppProductIds()
    }

    /**
     * Loads the title and the catalog from the title manager
     */
    private fun loadTitleData() {
        // Without a connection, currentTitle and currentCatalog keep whatever they held before.
        val titleManager = titleManagerApi
        if (titleManager != null) {
            currentTitle = titleManager.getTitle(resources.getString(R.string.product_key_name))
            currentCatalog = titleManager.getCatalog()
        }
    }
}
