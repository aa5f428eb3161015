/*
 * Holds helpers shared by the screens, along with a little process-wide state. Each helper
 * resolves the application Context from the application singleton when it is used. Session level,
 * organisation settings and sign-in time are read from the user in UserSessionCache. Dates are
 * parsed through DateTimeUtils and compared by calendar day after startOfDay zeroes the time
 * fields. Three nullable flags live in this object for the life of the process. The sync handler
 * lists are built from SyncHandlerType with the upload handlers first, then turned into handler
 * names.
 */
package com.beltalia.emismobile.framework.util

import com.beltalia.emismobile.entities.ProblemsEntry
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.entities.PatientIdentifier
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.SharedOrgListener
import com.beltalia.emismobile.entities.UserSession
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import java.io.File
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Helpers shared by every screen: strings and resources of the application context, text and
 * spans, dialog sizing, keyboard, dates in the server's formats, the signed-in user's session
 * level (the server API version held in the session) and a few flags that sync sets and
 * screens read.
 */
object AppUtils {
    /**
     * Lets Java code reach the object as the static field AppUtils.instance.
     */
    @JvmField
    val instance: AppUtils = this

    private const val SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
    private const val BLOOD_PRESSURE_CODE = 163020007L

    /**
     * These start as null until sync sets them, so readers can tell a value not yet known apart
     * from false.
     */
    private var appFlag: Boolean? = null
    private var userFlag: Boolean? = null
    private var secondaryFlag: Boolean? = null

    /**
     * Resolved on every access; the !! throws when getInstance returns null, so these helpers need
     * the application object to exist first.
     */
    private val context: Context
        get() = EMISMobileApplication.getInstance()!!.applicationContext

    // ---- strings ----

    @JvmStatic
    fun getStringResource(resId: Int): String = context.getString(resId)

    /**
     * Same as getStringResource.
     */
    @JvmStatic
    fun getString(resId: Int): String = context.getString(resId)

    /** Null becomes "". */
    @JvmStatic
    fun nullToEmpty(value: String?): String = value ?: ""

    /** Null and the text "null" become "", other text is trimmed. */
    @JvmStatic
    fun getValidString(value: String?): String = if (value == null || value == "null") "" else value.trim()

    /**
     * A valid value comes back untrimmed: "  a " stays "  a ", while "  " and "null" give "".
     */
    @JvmStatic
    fun getValidOrEmpty(value: String?): String = if (isValidString(value)) value!! else ""

    /**
     * Same as getValidOrEmpty, under another name.
     */
    @JvmStatic
    fun validString(value: String?): String = getValidOrEmpty(value)

    @JvmStatic
    fun String?.toValidString(): String = getValidOrEmpty(this)

    /**
     * Rejects null, empty and blank text, and the text "null" only in exactly that spelling.
     */
    @JvmStatic
    fun isValidString(value: String?): Boolean = !TextUtils.isEmpty(value) && value!!.trim().isNotEmpty() && value != "null"

    /**
     * Same as isValidString.
     */
    @JvmStatic
    fun isNotEmpty(value: String?): Boolean = isValidString(value)

    @JvmStatic
    fun toEditable(value: String): Editable = Editable.Factory.getInstance().newEditable(value)

    /** Lower case, trimmed, inner runs of white space made one space. */
    @JvmStatic
    fun normalizeText(value: String?): String = nullToEmpty(value).trim().replace(Regex("\\s+"), " ").lowercase(Locale.ROOT)

    /**
     * Trims white space first, then slashes at both ends: " /api/v1/ " becomes "api/v1".
     */
    @JvmStatic
    fun trimSlashes(value: String?): String = nullToEmpty(value).trim().trim('/')

    /**
     * Requires both a match of Android's WEB_URL pattern and an explicit http or https scheme, in
     * any case; a host without a scheme fails.
     */
    @JvmStatic
    fun isValidUrl(value: String?): Boolean = isValidString(value) && Patterns.WEB_URL.matcher(value!!).matches() &&
            (value.startsWith("http://", true) || value.startsWith("https://", true))

    /**
     * Null, "", "1.5" and numbers outside the Int range all give 0, so a result of 0 cannot be
     * told apart from a failed parse.
     */
    @JvmStatic
    fun parseIntSafely(value: String?): Int = value?.trim()?.toIntOrNull() ?: 0

    /**
     * DecimalFormat uses the default locale's symbols, so pattern "0.0" may print a comma as the
     * decimal separator.
     */
    @JvmStatic
    fun formatDecimal(pattern: String, value: Double): String = DecimalFormat(pattern).format(value)

    /**
     * Nulls are dropped, so [1, null, 3] gives "1,3"; a null collection gives "".
     */
    @JvmStatic
    fun joinIntegers(values: Collection<Int?>?): String = values?.filterNotNull()?.joinToString(",") ?: ""

    /** A ten-digit identifier is shown in groups of 3, 3 and 4 digits; anything else as given. */
    @JvmStatic
    fun formatPhoneNumber(value: String?): String {
        // Spaces are removed only to test for ten digits, so "0123 456 789" becomes "012 345
        // 6789". Any other input comes back trimmed with its spaces kept.
        val text = nullToEmpty(value).trim()
        val digits = text.replace(" ", "")
        return if (digits.length == 10 && digits.all { it.isDigit() }) {
            digits.substring(0, 3) + " " + digits.substring(3, 6) + " " + digits.substring(6)
        } else text
    }

    /** Address lines with text, one a line. */
    @JvmStatic
    fun formatAddress(address: String?): String =
            nullToEmpty(address).split(",", "\n").map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")

    /** A carer's or contact's address, one line per part that is set. */
    @JvmStatic
    fun formatAddress(address: com.beltalia.emismobile.entities.PatientAssociates.Address): String =
            listOf(address.houseNameFlatNumber, address.numberAndStreet, address.village, address.town, address.county, address.postcode)
                    .filter { isValidString(it) }.joinToString("\n") { it!!.trim() }

    @JvmStatic
    fun getPrimaryNumber(identifier: PatientIdentifier?): String {
        if (identifier == null) return ""
        // The first of the three numbers that passes isValidString wins, in that order, and
        // formatPhoneNumber groups it; if none passes, the result is "".
        val number = listOf(identifier.nhsNumber, identifier.chiNumber, identifier.ssdNumber).firstOrNull { isValidString(it) }
        return formatPhoneNumber(number)
    }

    @JvmStatic
    fun getIdentifierLabel(): String = getStringResource(ResourceIds.CommonStrings.identifierLabel)

    /** The region's name for the patient identifier (e.g. CHI in Scotland), else the default label. */
    @JvmStatic
    fun getIdentifierLabelForRegion(): String {
        val region = UserSessionCache.getUser()?.session?.organisationRegion
        // The region is compared with the string resource ignoring case; with no user or no
        // region, the default label is used.
        return if (region != null && region.equals(getStringResource(ResourceIds.CommonStrings.scotlandRegion), true)) {
            getStringResource(ResourceIds.CommonStrings.regionIdentifierLabel)
        } else getIdentifierLabel()
    }

    /**
     * Null is parsed as empty text and gives an empty Spanned.
     */
    @JvmStatic
    fun parseHtml(html: String?): Spanned = Html.fromHtml(nullToEmpty(html), Html.FROM_HTML_MODE_LEGACY)

    // ---- spans ----

    /** The text followed by a red asterisk. */
    @JvmStatic
    fun markRequired(text: String?): CharSequence =
            markRequiredWithColor(text, ContextCompat.getColor(context, ResourceIds.ColorIds.requiredMarker))

    @JvmStatic
    fun markRequiredWithColor(text: String?, color: Int): CharSequence {
        // The colour span covers only the last character, the asterisk, so the space and the text
        // keep their own colour.
        val builder = SpannableStringBuilder(nullToEmpty(text)).append(" *")
        builder.setSpan(ForegroundColorSpan(color), builder.length - 1, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * Unlike the two-argument overload, this one also sets a size.
     */
    @JvmStatic
    fun buildColoredText(text: String?, textSize: Float, color: Int): SpannableString = buildSizedColoredText(text, textSize, color)

    @JvmStatic
    fun buildColoredText(text: String?, color: Int): SpannableString {
        val span = SpannableString(nullToEmpty(text))
        span.setSpan(ForegroundColorSpan(color), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }

    @JvmStatic
    fun buildSizedColoredText(text: String?, textSize: Float, color: Int): SpannableString {
        val span = SpannableString(nullToEmpty(text))
        // The single-argument AbsoluteSizeSpan takes pixels, and toInt truncates the size, so 15.9
        // becomes 15.
        span.setSpan(AbsoluteSizeSpan(textSize.toInt()), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(ForegroundColorSpan(color), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }

    @JvmStatic
    fun buildColoredSpans(styles: List<SpannableStringStyle>?): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        styles?.forEach {
            // The start is taken before appending, so each colour covers exactly its own piece.
            val start = builder.length
            builder.append(nullToEmpty(it.text))
            builder.setSpan(ForegroundColorSpan(it.textColor), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    /** The problem list as the template and consultation screens hold it: its non-null entries, in order. */
    @JvmStatic
    fun buildColoredSpans(problems: ArrayList<out ProblemsEntry?>?): ArrayList<ProblemsEntry> =
        ArrayList(problems.orEmpty().filterNotNull())

    // ---- resources and views ----

    @JvmStatic
    fun getFloatResource(context: Context, dimenId: Int): Float = context.resources.getDimension(dimenId)

    /**
     * Same as getFloatResource: the dimension in pixels with density applied.
     */
    @JvmStatic
    fun getFontSize(context: Context, dimenId: Int): Float = context.resources.getDimension(dimenId)

    @JvmStatic
    fun setTextAppearanceCompat(context: Context?, textView: TextView?, styleId: Int) {
        textView?.setTextAppearance(styleId)
    }

    @JvmStatic
    fun setTextColor(context: Context?, textView: TextView?, colorId: Int) {
        // Resolves a colour resource id; with a null context the text colour is left as it is.
        if (context != null) textView?.setTextColor(ContextCompat.getColor(context, colorId))
    }

    @JvmStatic
    fun setTextViewColor(context: Context?, textView: TextView?, color: Int) {
        // Takes a colour value, not a resource id like setTextColor above.
        textView?.setTextColor(color)
    }

    @JvmStatic
    fun setImageViewTint(imageView: ImageView?, context: Context?, colorId: Int) {
        if (imageView != null && context != null) {
            // The tint becomes one colour for every state.
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(context, colorId)))
        }
    }

    @JvmStatic
    fun createColorStateList(color: Int): ColorStateList = ColorStateList.valueOf(color)

    /**
     * With width 0, LinearLayout shares its spare width by weight; for example, weights 1 and 2
     * give a third and two thirds.
     */
    @JvmStatic
    fun createWeightedLayoutParams(weight: Float): LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight)

    @JvmStatic
    fun getWeightedLayoutParams(weight: Float): LinearLayout.LayoutParams = createWeightedLayoutParams(weight)

    @JvmStatic
    fun rotateImageUpsideDown(imageView: ImageView) {
        imageView.rotation = 180f
    }

    @JvmStatic
    fun resetImageRotation(imageView: ImageView) {
        imageView.rotation = 0f
    }

    @JvmStatic
    fun setImageRotation(imageView: ImageView, degrees: Float) {
        imageView.rotation = degrees
    }

    @JvmStatic
    fun loadScrollUpAnimation(context: Context?): Animation = AnimationUtils.loadAnimation(context, ResourceIds.Animations.scrollUp)

    /** Shows the icons of a popup menu's items (PopupMenu hides them by default). */
    @JvmStatic
    fun forceShowPopupIcons(popupMenu: PopupMenu) {
        // setForceShowIcon exists from API 29; on earlier releases the icons stay hidden.
        if (Build.VERSION.SDK_INT >= 29) popupMenu.setForceShowIcon(true)
    }

    /** Adds the screen's text action to the options menu, routed to the fragment's onOptionsItemSelected. */
    @JvmStatic
    fun setupMenuAction(menu: Menu, fragment: Fragment, title: String) {
        // Reuses an existing item with this id, so calling it again for the same menu adds no
        // duplicate.
        val item = menu.findItem(ResourceIds.ViewIds.menuAction) ?: menu.add(Menu.NONE, ResourceIds.ViewIds.menuAction, Menu.NONE, title)
        item.title = title
        item.isVisible = true
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        // The action is a text button that reports its click to the fragment, as a view with the
        // item's id.
        val button = item.actionView as? TextView ?: TextView(fragment.requireContext()).also { item.actionView = it }
        button.id = ResourceIds.ViewIds.menuAction
        button.text = title
        // The padding is in raw pixels, not dp.
        button.setPadding(24, 0, 24, 0)
        // A fragment that does not implement View.OnClickListener gives null here, and the button
        // then has no click handler.
        button.setOnClickListener(fragment as? View.OnClickListener)
    }

    /**
     * Same as setupMenuAction.
     */
    @JvmStatic
    fun addMenuButton(menu: Menu, fragment: Fragment, title: String) = setupMenuAction(menu, fragment, title)

    @JvmStatic
    fun setActionBarTitle(actionBar: ActionBar?, title: String?) {
        actionBar?.title = nullToEmpty(title)
    }

    @JvmStatic
    val isTablet: Boolean
        /**
         * The JvmName keeps this property's getter from clashing on the JVM with the isTablet()
         * function below.
         */
        @JvmName("isTabletDevice") get() = isTablet()

    @JvmStatic
    fun isTablet(): Boolean = context.resources.getBoolean(ResourceIds.BoolResIds.isTablet)

    /**
     * Any orientation other than landscape, including an undefined one, counts as portrait.
     */
    @JvmStatic
    fun isPortrait(context: Context): Boolean = context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    @JvmStatic
    fun isDarkTheme(): Boolean =
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /** Grid columns for this device: more on a tablet and in landscape. */
    @JvmStatic
    fun getLayoutResIdForDevice(): Int = context.resources.getInteger(ResourceIds.IntegerIds.gridColumns)

    /** A dialog's width: the screen width less a margin, a fraction of it on a tablet. */
    @JvmStatic
    fun getDialogWidth(activity: Context): Int {
        val metrics = activity.resources.displayMetrics
        val divisor = activity.resources.getInteger(if (isPortrait(activity)) ResourceIds.IntegerIds.dialogWidthDivisorPortrait else ResourceIds.IntegerIds.dialogWidthDivisorLandscape)
        // Multiplies before dividing so integer division loses less: with 1080 px and divisor 5,
        // the width is 1080 * 4 / 5 = 864. The divisor must be at least 2 to give a width above 0.
        return metrics.widthPixels * (divisor - 1) / divisor
    }

    @JvmStatic
    fun getDialogHeight(activity: Context): Int {
        val metrics = activity.resources.displayMetrics
        val divisor = activity.resources.getInteger(ResourceIds.IntegerIds.dialogHeightDivisor)
        // Uses the same rule for height, with a single divisor for both orientations.
        return metrics.heightPixels * (divisor - 1) / divisor
    }

    @JvmStatic
    fun setWindowWidth(view: View?, window: Window?, height: Int, width: Int) {
        // Window.setLayout takes width first, the reverse of this method's parameter order.
        window?.setLayout(width, height)
    }

    @JvmStatic
    fun setWindowHeight(view: View?, window: Window?, height: Int) {
        // Keeps the window's current width attribute, which may be a MATCH_PARENT or WRAP_CONTENT
        // constant rather than a pixel count.
        if (window != null) window.setLayout(window.attributes.width, height)
    }

    // ---- keyboard ----

    @JvmStatic
    fun hideKeyboard(view: View?) {
        if (view == null) return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // A view that is not attached has no window token, and then no keyboard is hidden.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun hideKeyboardDelayed(view: View?) {
        // Runs 100 ms later on the main thread, after work already queued there, and holds a
        // reference to the view until it runs.
        Handler(Looper.getMainLooper()).postDelayed({ hideKeyboard(view) }, 100)
    }

    @JvmStatic
    fun hideKeyboardFromActivity(activity: Activity?) {
        if (activity == null) return
        // Falls back to the decor view when nothing has focus, so there is still a window token to
        // hide the keyboard from.
        hideKeyboard(activity.currentFocus ?: activity.window?.decorView)
    }

    @JvmStatic
    fun toggleKeyboard(context: Context?) {
        // SHOW_FORCED shows the keyboard when it is hidden and hides it when it is shown; a null
        // context does nothing.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        @Suppress("DEPRECATION")
        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    // ---- intents and device ----

    @JvmStatic
    fun dialNumber(number: String?, activity: Activity?) {
        // ACTION_DIAL only fills in the dialler and places no call.
        activity?.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + nullToEmpty(number))))
    }

    @JvmStatic
    fun sendEmail(address: String?, context: Context) {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + nullToEmpty(address))))
    }

    @JvmStatic
    fun openUrl(url: String?, activity: Activity?) {
        activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(nullToEmpty(url))))
    }

    @JvmStatic
    fun openUri(context: Context, uri: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    @JvmStatic
    fun isSimReady(context: Context): Boolean {
        // True only in SIM_STATE_READY; a missing telephony service gives false.
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return manager?.simState == TelephonyManager.SIM_STATE_READY
    }

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    }

    @JvmStatic
    fun isPackageEnabled(packageName: String): Boolean = try {
        // True only for a package that is installed and not disabled; a package that cannot be
        // found gives false.
        context.packageManager.getApplicationInfo(packageName, 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Reads the FLAG_DEBUGGABLE bit of the installed application's info.
     */
    @JvmStatic
    fun isDebuggable(): Boolean = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** Root check of the Java side: su binaries on the usual paths or a test-keys build. */
    @JvmStatic
    fun isRooted(): Boolean {
        // A build tagged test-keys counts as rooted without checking any path.
        if (Build.TAGS?.contains("test-keys") == true) return true
        val paths = arrayOf("/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su")
        // A single path that exists is enough.
        return paths.any { File(it).exists() }
    }

    /**
     * SHA-1 fingerprint of the certificate this package is signed with, as colon-separated upper-case
     * hex pairs ("7D:ED:..."); "" when the package carries no signature.
     */
    @JvmStatic
    fun getSigningCertFingerprint(): String {
        val signatures = try {
            // From API 28, signingInfo is used and apkContentsSigners supplies the current
            // signers; older releases use the signatures array.
            if (Build.VERSION.SDK_INT >= 28) {
                val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val signature = signatures?.firstOrNull() ?: return ""
        // Hashes the certificate bytes as Signature.toByteArray gives them.
        val digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())
        // %02X prints each byte as two upper-case hex digits, so the 20-byte digest gives 59
        // characters with the colons.
        return digest.joinToString(":") { String.format("%02X", it) }
    }

    @JvmStatic
    fun deleteRecursively(file: File?) {
        // Null does nothing; the boolean from deleteRecursively is dropped, so a partial delete
        // goes unreported.
        file?.deleteRecursively()
    }

    // ---- dates ----

    val dateTimeStamp: String
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(Date())

    /** The pattern of the server's dates (a consultation's date). */
    @JvmStatic
    fun getDateFormat(): String = SERVER_DATE_FORMAT

    /** Server date text ("yyyy-MM-dd'T'HH:mm:ss") in another pattern; "" when it doesn't parse. */
    @JvmStatic
    fun reformatDate(value: String?, outPattern: String): String =
            DateTimeUtils.reformatDate(nullToEmpty(value), SERVER_DATE_FORMAT, outPattern)

    /** The time of day ("HH:mm") of a server date. */
    @JvmStatic
    fun getHostAndPort(dateTime: String?): String = reformatDate(dateTime, "HH:mm")

    /**
     * Same as getHostAndPort: the "HH:mm" time of a server date.
     */
    @JvmStatic
    fun extractTime(dateTime: String?): String = reformatDate(dateTime, "HH:mm")

    /**
     * Returns the text unchanged, except that null becomes "".
     */
    @JvmStatic
    fun parseDateTime(dateTime: String?): String = nullToEmpty(dateTime)

    /** The date part ("yyyy-MM-dd") of a server date. */
    @JvmStatic
    fun getDatePart(dateTime: String): String = dateTime.substringBefore('T').substringBefore(' ')

    /**
     * A null result, for text that does not parse, makes the checks below return false.
     */
    private fun parse(value: String?, pattern: String): Date? = DateTimeUtils.parseDateLondon(value, pattern)

    /**
     * Zeroes the time fields in the default calendar, so two dates compare by calendar day alone.
     */
    private fun startOfDay(date: Date): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    /**
     * Both sides are cut to the start of the day, so any time today matches.
     */
    @JvmStatic
    fun isToday(date: Date?): Boolean = date != null && startOfDay(date).timeInMillis == startOfDay(Date()).timeInMillis

    /**
     * Strictly after today's date, so a later time today gives false.
     */
    @JvmStatic
    fun isDateAfterToday(date: Date?): Boolean = date != null && startOfDay(date).timeInMillis > startOfDay(Date()).timeInMillis

    @JvmStatic
    fun isDateOnlyToday(value: String?, pattern: String): Boolean = isToday(parse(value, pattern))

    /**
     * Compares with the exact current instant, not the day, so a time earlier today counts as
     * past.
     */
    @JvmStatic
    fun isDateInFuture(value: String?, pattern: String): Boolean = parse(value, pattern)?.after(Date()) ?: false

    @JvmStatic
    fun isDateInPast(value: String?, pattern: String): Boolean = parse(value, pattern)?.before(Date()) ?: false

    /**
     * Same as isDateInPast.
     */
    @JvmStatic
    fun isDateTimeInPast(value: String?, pattern: String): Boolean = isDateInPast(value, pattern)

    @JvmStatic
    fun isDateInPastOf(date: Date?): Boolean = date != null && date.before(Date())

    /** Whole days from today to the date (negative when past). */
    @JvmStatic
    fun getDaysFromNow(date: Date?): Int {
        if (date == null) return 0
        val diff = startOfDay(date).timeInMillis - startOfDay(Date()).timeInMillis
        // Rounds rather than truncates, so a 23-hour or 25-hour day at a clock change still counts
        // as one: 82,800,000 ms / 86,400,000 ms is about 0.96, which rounds to 1.
        return Math.round(diff / TimeUnit.DAYS.toMillis(1).toDouble()).toInt()
    }

    /** The date a number of days from today ("dd-MMM-yyyy"); "" when it isn't a number. */
    @JvmStatic
    fun getDaysFromNow(days: String?): String {
        // Negative counts go back in time, so "-2" gives the date two days ago; Locale.UK gives
        // English month abbreviations.
        val count = days?.trim()?.toIntOrNull() ?: return ""
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, count)
        return SimpleDateFormat("dd-MMM-yyyy", Locale.UK).format(calendar.time)
    }

    /** A diary entry date ("yyyy-MM-dd HH:mm:ss") due between now and six weeks from now. */
    @JvmStatic
    fun isDueWithinSixWeeks(value: String?): Boolean {
        // Tries the space-separated pattern first, then the server's "T" pattern; text matching
        // neither gives false.
        val date = parse(value, "yyyy-MM-dd HH:mm:ss") ?: parse(value, SERVER_DATE_FORMAT) ?: return false
        val limit = Calendar.getInstance()
        limit.add(Calendar.WEEK_OF_YEAR, 6)
        // The upper bound is the exact instant six weeks from now and the lower bound is the start
        // of today, so an entry earlier today still counts and one from yesterday does not.
        return !date.after(limit.time) && !startOfDay(date).before(startOfDay(Date()))
    }

    /**
     * Consent is needed for an inactive patient once the status date is older than the organisation's
     * grace period (days); without a date or period the flag stays as given.
     */
    @JvmStatic
    fun isExceedingDaysThreshold(statusDate: String?, consentRequired: Boolean): Boolean {
        // Without consentRequired the answer is always false; a missing or non-numeric grace
        // period, or a date that does not parse, gives true.
        if (!consentRequired) return false
        val period = UserSessionCache.getUser()?.orgConfig?.inactivePatientRecordAccessGracePeriod?.trim()?.toIntOrNull()
                ?: return true
        val date = parse(statusDate, SERVER_DATE_FORMAT) ?: return true
        // getDaysFromNow is negative for past dates, so with a 30-day period a date 40 days ago
        // gives 40 > 30, true, and one exactly 30 days ago gives false.
        return -getDaysFromNow(date) > period
    }

    // ---- session ----

    /** The server API level of the signed-in session (its native reference number); 0 signed out. */
    @JvmStatic
    val sessionId: Int
        /**
         * The JvmName keeps this getter from clashing on the JVM with getSessionId().
         */
        @JvmName("sessionLevel") get() = getSessionId()

    /**
     * With no user or session the result is 0, so any level check of 1 or more fails while signed
     * out.
     */
    @JvmStatic
    fun getSessionId(): Int = UserSessionCache.getUser()?.session?.nativeReferenceNumber ?: 0

    @JvmStatic
    fun isSessionIdAtLeast(level: Int): Boolean = getSessionId() >= level

    /**
     * isSessionIdSupported, isFeatureEnabled and isSessionIdAtLeast make the same comparison, and
     * getPatientVersion returns getSessionId.
     */
    @JvmStatic
    fun isSessionIdSupported(level: Int): Boolean = getSessionId() >= level

    @JvmStatic
    fun isFeatureEnabled(level: Int): Boolean = getSessionId() >= level

    @JvmStatic
    fun getPatientVersion(): Int = getSessionId()

    @JvmStatic
    fun hasActiveSession(): Boolean = UserSessionCache.getUser()?.session != null

    /**
     * A null session, or a blank or "null" session id, gives false.
     */
    @JvmStatic
    fun hasSessionToken(session: UserSession?): Boolean = isValidString(session?.sessionId)

    @JvmStatic
    fun getSessionOrgCode(): String? = UserSessionCache.getUser()?.organisationGuid

    /** The signed-in user belongs to an organisation of a known type (not the offline demo user's). */
    @JvmStatic
    fun isEligibleOrgType(): Boolean = isValidString(UserSessionCache.getUser()?.orgConfig?.organisationType)

    /** Servers from API level 2 send the details a matched patient is compared on. */
    @JvmStatic
    fun shouldComparePatientDetails(): Boolean = isSessionIdAtLeast(2)

    /** Minutes left of the 24 hours since the user's sign-in time (kept in displayName); 0 or less when over. */
    @JvmStatic
    fun getRemainingTime(): Long {
        // With no user, or a displayName that does not parse, the result is 0.
        val signedIn = parse(UserSessionCache.getUser()?.displayName, "yyyy-MM-dd HH:mm:ss") ?: return 0
        // toMinutes truncates, so 59 seconds left gives 0; someone signed in 23 hours ago gets 60.
        return TimeUnit.MILLISECONDS.toMinutes(signedIn.time + TimeUnit.HOURS.toMillis(24) - System.currentTimeMillis())
    }

    /** The access token is due for a refresh: its expiry (the token's exp in seconds, kept in login) has passed. */
    @JvmStatic
    fun isTokenFresh(): Boolean {
        // A missing or non-numeric login value gives false.
        val expiry = UserSessionCache.getUser()?.login?.toLongOrNull() ?: return false
        // The expiry is in seconds and is multiplied by 1000 to compare with the clock in
        // milliseconds.
        return System.currentTimeMillis() >= TimeUnit.SECONDS.toMillis(expiry)
    }

    /** Reference data is synced at most once a day. */
    @JvmStatic
    fun isSyncDue(): Boolean {
        // Calling this records today's date, so only the first call of a day returns true; later
        // calls that day get false.
        val last = UserSessionCache.getPreferenceString(getStringResource(ResourceIds.CommonStrings.app_preferences), "lastReferenceSync")
        // The date is compared as "yyyy-MM-dd" text in the device's time zone.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(Date())
        if (last == today) return false
        UserSessionCache.setPreferenceString(getStringResource(ResourceIds.CommonStrings.app_preferences), "lastReferenceSync", today)
        return true
    }

    // ---- flags set by sync, read by screens ----

    @JvmStatic
    fun getAppPreferenceFlag(): Boolean? = appFlag

    @JvmStatic
    fun setAppPreferenceFlag(value: Boolean) {
        appFlag = value
    }

    /**
     * Each flag getter carries a JvmName for Java and returns null until its setter has run.
     */
    @JvmStatic
    val userPreferenceFlag: Boolean?
        @JvmName("userPreferenceFlag") get() = userFlag

    @JvmStatic
    fun setUserPreferenceFlag(value: Boolean) {
        userFlag = value
    }

    @JvmStatic
    val secondaryPreferenceFlag: Boolean?
        @JvmName("secondaryPreferenceFlag") get() = secondaryFlag

    @JvmStatic
    fun setSecondaryPreferenceFlag(value: Boolean) {
        secondaryFlag = value
    }

    // ---- lists ----

    @JvmStatic
    fun isBloodPressureCode(codeId: Long?): Boolean = codeId == BLOOD_PRESSURE_CODE

    /** Items shared from another organisation are left out. */
    @JvmStatic
    fun <T : SharedOrgListener?> removeListenersWithOrganisation(items: List<T>?): ArrayList<T> =
            ArrayList(items?.filter { it != null && !isValidString(it.organisationIdVal) } ?: emptyList())

    /** One warning per term. */
    @JvmStatic
    fun removeDuplicateWarnings(warnings: List<Warning>): ArrayList<Warning> =
            ArrayList(warnings.distinctBy { nullToEmpty(it.term).lowercase(Locale.ROOT) })

    /** Schedules under a header (String) per service, in the given order. */
    @JvmStatic
    fun groupSchedulesWithHeaders(schedules: List<PatientSchedule>?): List<Any> {
        val items = ArrayList<Any>()
        // groupBy keeps the order in which keys first appear, and the items' order within each
        // group. tempText1 is the header when set, else serviceId, and "" when both are null. The
        // result mixes String headers with PatientSchedule items.
        schedules?.groupBy { nullToEmpty(it.tempText1 ?: it.serviceId) }?.forEach { (service, list) ->
            items.add(service)
            items.addAll(list)
        }
        return items
    }

    /**
     * These upload handlers come first in both sync lists below, ahead of every download handler.
     */
    private val uploadHandlers = listOf(SyncHandlerType.TASK_SYNC_HANDLER, SyncHandlerType.MEDICATION_SYNC_HANDLER,
            SyncHandlerType.NEW_CONSULTATION_SYNC_HANDLER, SyncHandlerType.EDIT_CONSULTATION_HANDLER,
            SyncHandlerType.POST_DELETE_CONSULTATION_HANDLER, SyncHandlerType.PRE_SIGNED_URL_SYNC_HANDLER,
            SyncHandlerType.UPLOAD_PHOTO_HANDLER, SyncHandlerType.CONSENT_SYNC_HANDLER, SyncHandlerType.INACTIVE_CONSENT_SYNC_HANDLER,
            SyncHandlerType.POST_PATIENT_ADMIN_OUTCOMES_HANDLER, SyncHandlerType.POST_CHANGE_SERVICE_HANDLER,
            SyncHandlerType.SCHEDULE_SYNC_HANDLER, SyncHandlerType.EDIT_SCHEDULE_SYNC_HANDLER, SyncHandlerType.CANCEL_SCHEDULE_SYNC_HANDLER,
            SyncHandlerType.POST_REFERRAL_HANDLER, SyncHandlerType.EDIT_REFERRAL_HANDLER, SyncHandlerType.POST_REFERRAL_STATUS_SYNC_HANDLER,
            SyncHandlerType.EDIT_OR_ADD_CARE_PLAN_HANDLER, SyncHandlerType.POST_END_CARE_PLAN_HANDLER,
            SyncHandlerType.POST_DELETE_CARE_PLAN_HANDLER)

    /** The handlers of an application-level sync (first login, refresh): uploads, reference data, appointments. */
    @JvmStatic
    fun getStartSyncHandlers(): ArrayList<String> = ArrayList((uploadHandlers + listOf(SyncHandlerType.CARE_PLAN_CONFIG_SYNC_HANDLER,
            SyncHandlerType.ROUTINE_SYNC_HANDLER, SyncHandlerType.MEDICATION_REFERENCE_HANDLER, SyncHandlerType.REFERRAL_SYNC_HANDLER,
            SyncHandlerType.TEMPLATE_SYNC_HANDLER, SyncHandlerType.APPOINTMENT_SYNC_HANDLER, SyncHandlerType.PATIENT_DATA_SYNC_HANDLER))
            .map { it.handlerName })

    /** The handlers of a patient-level sync: uploads, then the patient's data. */
    @JvmStatic
    fun getBasicSyncHandlers(): ArrayList<String> =
            ArrayList((uploadHandlers + SyncHandlerType.PATIENT_DATA_SYNC_HANDLER).map { it.handlerName })

    /** The handlers that download one patient's record. */
    @JvmStatic
    fun getSyncEntityList(): ArrayList<String> = arrayListOf(SyncHandlerType.PATIENT_DATA_SYNC_HANDLER.handlerName,
            SyncHandlerType.CARE_PLAN_SYNC_HANDLER.handlerName, SyncHandlerType.REFERRAL_DETAILS_SYNC_HANDLER.handlerName)

    /**
     * Compares the dot-separated numbers part by part, counting missing or non-numeric parts as 0.
     * So "1.10" against "1.9" compares 10 with 9 and gives true, and "2.0" against "2" is equal. A
     * null version gives false.
     */
    @JvmStatic
    fun isVersionNewer(version: String?, minimum: String): Boolean {
        if (version == null) return false
        val versionParts = version.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val minimumParts = minimum.split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(versionParts.size, minimumParts.size)) {
            val x = versionParts.getOrElse(i) { 0 }
            val y = minimumParts.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        // Equal versions count as meeting the minimum.
        return true
    }
}
