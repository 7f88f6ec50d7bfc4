/*
 * Reports app activity to WebEngage as named events with attribute maps: push-token registration,
 * screen views, license activation, free-trial start, checkout start and completion, and payment
 * failures. The Analytics handle is fetched once in init, and each tracking method does nothing
 * when it is null. Some events are sent only once per install: the push token and free trial use
 * boolean flags in a preference store, and license activation uses the weLicenceEventSent counter
 * saved in RegistrationStatus. Dates go through getDateFormat, and license keys through
 * maskLicenseKey, before they are attached.
 */
package com.velratro.android.security.web_engage

import android.content.Context
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.velratro.android.security.R
import com.velratro.android.security.antitheft.AntiTheftConfig
import com.velratro.android.security.registration.RegStatus
import com.velratro.android.security.registration.RegistrationStatus
import com.velratro.android.security.registration.SubscriptionType
import com.velratro.android.security.util.BFUtilCommon
import com.velratro.android.security.util.BFUtils
import com.webengage.sdk.android.Analytics
import com.webengage.sdk.android.User
import com.webengage.sdk.android.WebEngage
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds no cached state of its own beyond the Analytics handle; getInstance builds a new object on
 * every call, so once-only behaviour rests entirely on stored preferences and RegistrationStatus.
 */
class WebEngageUtil(private val mContext: Context) {

    /**
     * Set only in init; the null checks at the start of each tracking method test this field.
     */
    private var weAnalytics: Analytics? = null
    /**
     * Sent as Total Amount by checkoutCompleted; nothing in this class assigns it after this
     * initial 0f.
     */
    private var field_total_amount = 0f
    /**
     * These strings are the exact event names passed to track, spaces included, so editing one
     * changes which event WebEngage records.
     */
    private val EVENT_FREE_TRIAL_STARTED = "Free Trial Started"
    private val EVENT_REGISTERED_ALREADY_PURCHASED = "Registered Already Purchased"
    private val EVENT_LICENSE_ACTIVATED = "License Activated"
    private val EVENT_USER_LOGGED_IN = " User Logged In "
    private val EVENT_CHECKOUT_STARTED = "Checkout Started"
    private val EVENT_CHECKOUT_COMPLETED = "Checkout Completed"
    private val EVENT_PAYMENT_FAILURE = "Payment Failure"

    /**
     * Preference file and keys for the once-only flags; each key is saved as true after its action
     * has run.
     */
    private val PREF_NAME_WEB_ENGAGE = "pref_name_web_engage"
    private val PREF_VALUE_FREE_TRIAL = "pref_value_free_tail"
    private val PREF_VALUE_SET_PUSH_TOKEN = "pref_value_set_push_token"

    /**
     * Keys used both in event attribute maps and in User.setAttribute calls.
     */
    private val ATTR_EMAIL_ADDRESS = "Email Address"
    private val ATTR_PRODUCT_KEY = "Product Key"
    private val ATTR_MOBILE_NUMBER = "Mobile Number"
    private val ATTR_LICENSE_KEY_REFID = "License Key RefId"
    private val ATTR_LICENSE_KEY = "License Key"
    private val ATTR_ACTIVATION_DATE = "Activation Date"
    private val ATTR_DEVICE = "Device"
    private val ATTR_PRODUCT_NAME = "Product Name"
    private val ATTR_EXPIRY_DATE = "Expiry Date"
    private val ATTR_START_DATE = "Start Date"
    private val ATTR_USER_TYPE = "User Type"
    private val ATTR_NO_OF_PRODUCTS = "No. Of Products"
    private val ATTR_TOTAL_AMOUNT = "Total Amount"
    private val ATTR_PRODUCT_DETAILS = "Product Details"
    private val ATTR_PURCHASED_STATUS = "Purchased Status"
    private val ATTR_SUBSCRIBED_TYPE = "Subscribed Type"
    private val ATTR_ORDER_ID = "Order Id"
    private val ATTR_NO_OF_DEVICES = "No Of Devices"
    private val ATTR_PURCHASE_FOR = "Purchase For"
    private val ATTR_SKU = "SKU"

    private val ATTR_PAYMENT_DATE = "Payment Date"
    private val ATTR_PURCHASE_TYPE = "Purchase Type"
    private val ATTR_ERROR_MSG = "Error Msg"
    private val ATTR_CURRENCY = "Currency"

    init {
        // WebEngage is used as a process-wide singleton here and in the methods below.
        weAnalytics = WebEngage.get().analytics()
        val registrationStatus: RegistrationStatus = RegistrationStatus.load(mContext)
        registrationStatus.email?.length
        registrationStatus.k7BuildId.equals(mContext.getResources().getString(R.string.celebration_build_id));
        // Prints true when no Analytics object was obtained, in which case every tracking method
        // becomes a no-op.
        println("--------- WebEngageConfig Analytics Object created  -------- ${(weAnalytics == null)}")
    }

    fun getFirebaseToken() {
        // Returns early once a token has been registered, so Firebase is asked at most until one
        // registration succeeds.
        if (BFUtils.loadBooleanFromPrefStore(
                mContext,
                PREF_NAME_WEB_ENGAGE,
                PREF_VALUE_SET_PUSH_TOKEN
            )
        ) {
            return
        }

        // The token arrives asynchronously; this method returns before the listener runs.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task: Task<String> ->
            try {
                // task.result throws when the task failed; the catch leaves the flag unset, so a
                // later call asks Firebase again.
                val token: String = task.result
                BFUtilCommon.k7Log("Verbose", "Token Received", token, true);
                setRegistrationTokenInWebEngage(mContext, token)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        )
    }

    fun setRegistrationTokenInWebEngage(context: Context, token: String) {
        // The flag is stored before handing the token to WebEngage, so a later getFirebaseToken
        // returns early even if registration misbehaves.
        BFUtils.saveInPrefStore(context, PREF_NAME_WEB_ENGAGE, PREF_VALUE_SET_PUSH_TOKEN, true);
        WebEngage.get().setRegistrationID(token);
    }

    fun handleMessageInWebEngage(data: Map<String, String>) {
        // Hands the incoming push payload map to WebEngage to process.
        WebEngage.get().receive(data)
    }

    fun setEventStatus(eventname: String, key: String, value: Any) {
        if (weAnalytics == null) {
            return
        }

        // Logs the event name with key and value before tracking, e.g. "Plan+ Pro".
        BFUtilCommon.k7Log("Verbose", "Event name: " + eventname, key + "+ " + value, true);

        // Wraps the single key and value in a one-entry map, the form track expects for
        // attributes.
        val attr: MutableMap<String, Any?> = HashMap()
        attr[key] = value
        weAnalytics?.track(eventname, attr)
    }

    fun setEvent(eventName: String) {
        if (weAnalytics == null) {
            return
        }
        weAnalytics?.track(eventName)
    }

    fun tagAppScreen(screenName: String) {
        if (weAnalytics == null) {
            return
        }
        // An empty screen name is dropped rather than recorded.
        if (screenName.equals("")) {
            return
        }
        weAnalytics?.screenNavigated(screenName)
    }

    fun setActivationEvent(registrationStatus: RegistrationStatus) {
        if (weAnalytics == null) {
            return;
        }
        // Counter read from RegistrationStatus: 2 means the activation event was already sent, 1
        // selects the already-purchased branch when registration succeeded on multiple devices,
        // and any other value leads to License Activated.
        val weLicenceEventSent: Int = registrationStatus.weLicenceEventSent;
        println(" ____we_license_activated -- $weLicenceEventSent");
        if (weLicenceEventSent == 2) {
            return
        }
        // The login event is tracked before the user is identified below.
        setEvent(EVENT_USER_LOGGED_IN)

        val attr: MutableMap<String, Any?> = HashMap()
        val mobileNumber = AntiTheftConfig.load(mContext).phoneNumber
        val user: User = WebEngage.get().user()
        // The WebEngage user is identified by email and marked Paid on both branches.
        user.login(registrationStatus.email)
        user.setEmail(registrationStatus.email)
        user.setPhoneNumber(mobileNumber)
        user.setAttribute(ATTR_SUBSCRIBED_TYPE, "Paid")

        // Example: regStatus SuccessOnMultiple with counter 1 sends Registered Already Purchased;
        // the same status with counter 0 sends License Activated.
        if (registrationStatus.regStatus == RegStatus.SuccessOnMultiple && weLicenceEventSent == 1) {
            attr[ATTR_EMAIL_ADDRESS] = registrationStatus.email
            attr[ATTR_PRODUCT_KEY] = maskLicenseKey(registrationStatus.key)
            attr[ATTR_MOBILE_NUMBER] = mobileNumber
            weAnalytics?.track(EVENT_REGISTERED_ALREADY_PURCHASED, attr)
        } else {
            attr[ATTR_LICENSE_KEY] = maskLicenseKey(registrationStatus.key)
            attr[ATTR_ACTIVATION_DATE] = getDateFormat(registrationStatus.activated_On)
            attr[ATTR_DEVICE] = "Mobile"
            attr[ATTR_PRODUCT_NAME] = mContext.resources.getString(R.string.app_name)
            attr[ATTR_EXPIRY_DATE] = getDateFormat(registrationStatus.expires_On)
            // The ref id attribute is added only when the stored value is non-null.
            if (registrationStatus.getmSerialNoRefId() != null) {
                attr[ATTR_LICENSE_KEY_REFID] = registrationStatus.getmSerialNoRefId()
            }

            BFUtilCommon.k7Log("Verbose", EVENT_LICENSE_ACTIVATED, attr.toString(), true);
            weAnalytics?.track(EVENT_LICENSE_ACTIVATED, attr)
        }
        // Setting 2 and saving after either branch makes later calls return at the early check.
        registrationStatus.weLicenceEventSent = 2
        registrationStatus.save(mContext)
    }

    fun maskLicenseKey(key: String): String {
        // Keeps only the last four characters, e.g. "ABCD1234WXYZ" becomes
        // "XXXXX-XXXX-XXXX-XXXX-WXYZ"; a key shorter than four characters gives a negative index
        // and substring throws.
        val last4 = key.substring(key.length - 4)
        return "XXXXX-XXXX-XXXX-XXXX-$last4"
    }

    fun setFreeTrailEvent() {
        if (BFUtils.loadBooleanFromPrefStore(
                mContext,
                PREF_NAME_WEB_ENGAGE,
                PREF_VALUE_FREE_TRIAL
            )
        ) {
            return
        }
        // When analytics is missing, the flag stays unset, so a later instance can still send the
        // event.
        if (weAnalytics == null) {
            return
        }
        val user: User = WebEngage.get().user()
        user.setAttribute(ATTR_SUBSCRIBED_TYPE, "Trial")
        // The trial start is the current device time, passed through getDateFormat, which drops
        // the milliseconds.
        val start_at = System.currentTimeMillis()

        val attr: MutableMap<String, Any?> = HashMap()
        attr[ATTR_START_DATE] = getDateFormat(start_at)
        attr[ATTR_PRODUCT_NAME] = mContext.resources.getString(R.string.app_name)
        attr[ATTR_USER_TYPE] = "Mobile"
        weAnalytics?.track(EVENT_FREE_TRIAL_STARTED, attr)
        // The flag is saved only after track, so the event is marked sent once it has been handed
        // to WebEngage.
        BFUtils.saveInPrefStore(mContext, PREF_NAME_WEB_ENGAGE, PREF_VALUE_FREE_TRIAL, true)
    }

    fun checkoutStarted(skuDetails: ProductDetails) {
        if (weAnalytics == null) {
            return
        }

        val price = skuDetails.oneTimePurchaseOfferDetails?.priceAmountMicros
        val attr: MutableMap<String, Any?> = HashMap()
        attr[ATTR_PRODUCT_NAME] = mContext.resources.getString(R.string.app_name)
        attr[ATTR_NO_OF_PRODUCTS] = 1
        // Prices are in micros, so 1,990,000 micros gives 1.99. The !! throws when the product
        // has no one-time offer, such as a subscription.
        attr[ATTR_TOTAL_AMOUNT] = price!! / 1000000f
        attr[ATTR_USER_TYPE] = "Customer"
        // Product details are sent as a list in a fixed order: name, type, id, formatted price,
        // then currency code; a missing one-time offer turns the last two into the text "null".
        attr[ATTR_PRODUCT_DETAILS] = arrayListOf(
            skuDetails.name,
            skuDetails.productType,
            skuDetails.productId,
            skuDetails.oneTimePurchaseOfferDetails?.formattedPrice.toString(),
            skuDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode.toString()
        )
        attr[ATTR_SKU] = getSku(skuDetails.name)
        attr[ATTR_CURRENCY] =
            skuDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode.toString()
        BFUtilCommon.k7Log("Verbose", EVENT_CHECKOUT_STARTED, attr.toString(), true);
        weAnalytics?.track(EVENT_CHECKOUT_STARTED, attr)
    }

    @Throws(JSONException::class)
    fun checkoutCompleted(purchases: Purchase, license_key: String) {
        if (weAnalytics == null) {
            return
        }
        val product_details: MutableList<Any> = ArrayList()
        // A malformed originalJson throws JSONException to the caller before any user attribute is
        // changed.
        val jsonObject = JSONObject(purchases.originalJson)
        // Collects only the values of the purchase JSON, in the object's key iteration order; the
        // key names are not sent.
        for (key in jsonObject.keys()) {
            product_details.add(jsonObject.get(key))
        }
        val user: User = WebEngage.get().user()
        user.setAttribute(ATTR_PURCHASED_STATUS, "Purchased")
        user.setAttribute(ATTR_USER_TYPE, "Customer")
        user.setAttribute(ATTR_SUBSCRIBED_TYPE, "Paid")
        val attr: MutableMap<String, Any?> = HashMap()
        attr[ATTR_ORDER_ID] = purchases.orderId.toString()
        attr[ATTR_PRODUCT_NAME] = mContext.resources.getString(R.string.app_name)
        attr[ATTR_TOTAL_AMOUNT] = field_total_amount
        attr[ATTR_NO_OF_PRODUCTS] = purchases.quantity
        attr[ATTR_USER_TYPE] = "Customer"
        attr[ATTR_PRODUCT_DETAILS] = product_details
        attr[ATTR_LICENSE_KEY] = maskLicenseKey(license_key)
        attr[ATTR_NO_OF_DEVICES] = 1
        attr[ATTR_PURCHASE_FOR] = "Mobile"
        // Only the first SKU of the purchase is reported, mapped through getSku.
        attr[ATTR_SKU] = getSku(purchases.skus[0])
        BFUtilCommon.k7Log("Verbose", EVENT_CHECKOUT_COMPLETED, attr.toString(), true);
        weAnalytics?.track(EVENT_CHECKOUT_COMPLETED, attr)
    }

    fun paymentFailed(purchases: Purchase?, error: String) {
        if (weAnalytics == null) {
            return
        }
        // A SubscriptionType of UNKNOWN marks this as a Fresh purchase; any other type counts as
        // Renewal.
        val registrationStatus = RegistrationStatus.load(mContext)
        val purchase_type =
            if (registrationStatus.subscriptionType == SubscriptionType.UNKNOWN) "Fresh" else "Renewal"
        val formatter = SimpleDateFormat("dd/MM/yyy HH:mm:ss")
        // With a null purchase, the safe call yields null and toString turns it into the text
        // "null".
        val orderId = purchases?.orderId.toString()
        // purchaseTime is read only when a purchase is present; otherwise the payment date is an
        // empty string.
        val payment_date = if (purchases?.purchaseTime != null) formatter.format(purchases.purchaseTime) else ""

        // An empty error text gets a generic message
        val errorMsg = if (error.equals("")) "Unknown error was received from google billing server" else error
        val attr: MutableMap<String, Any?> = HashMap()
        attr[ATTR_ORDER_ID] = orderId
        attr[ATTR_PAYMENT_DATE] = payment_date
        attr[ATTR_PURCHASE_TYPE] = purchase_type
        attr[ATTR_ERROR_MSG] = errorMsg
        BFUtilCommon.k7Log("Verbose", EVENT_PAYMENT_FAILURE, attr.toString(), true);
        weAnalytics?.track(EVENT_PAYMENT_FAILURE, attr)
    }

    private fun getSku(sku: String): String {
        // Only "test0001" maps to "1device/1year"; every other SKU is reported as "None".
        return if (sku == "test0001") "1device/1year" else "None"
    }

    private fun getDateFormat(longdate: Long?): Date {
        // Formatting and then parsing back trims the time to whole seconds, e.g. 10:15:30.750
        // becomes 10:15:30.000; a null longdate reaches format as null and throws instead of
        // returning.
        val formatter = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
        var date: Date?
        formatter.format(if (longdate != null) Date(longdate) else null).also {
            date = formatter.parse(it)
        }
        return date!!
    }

    /**
     * getInstance returns a fresh object each time; EVENT_LICENSE_AGREEMENT is public, unlike the
     * private event names above.
     */
    companion object {

        const val EVENT_LICENSE_AGREEMENT = "License Agreement Completed"

        @JvmStatic
        fun getInstance(context: Context): WebEngageUtil {
            return WebEngageUtil(context)
        }
    }
}
