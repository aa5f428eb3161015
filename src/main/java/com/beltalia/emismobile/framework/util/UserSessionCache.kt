/*
 * Keeps the signed-in user and a range of per-device settings, storing each in an Android
 * SharedPreferences file, with the user alone written as JSON to an EncryptedSharedPreferences
 * file. Every accessor first fetches the application context from EMISMobileApplication.instance,
 * and when that context is null it does nothing or returns a fixed fallback. The user and the site
 * id are also held in memory after their first successful read, so later reads skip storage, while
 * every other setting is read from its file on each call. saveUserEntry and saveOrgValue compare
 * stored values with the current user to set flags in AppUtils. The Kotlin properties at the top
 * only forward to the get and set methods.
 */
package com.beltalia.emismobile.framework.util

import android.content.Context.MODE_PRIVATE
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.entities.config.CarePlanConfiguration
import com.beltalia.emismobile.framework.R
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.cryptography.KeyGenerator
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.resources.ResourceIds.StringIds
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * A Kotlin object, so one instance holds cachedUser and siteId for the whole process; both are
 * plain vars with no locking around them.
 */
object UserSessionCache {
    /**
     * Two distinct TypeToken subclasses for the same HashMap<Int, String> type: saveUserEntry uses
     * B to read the old terminology and A to rebuild the map it writes back. Subclassing TypeToken
     * keeps the generic type so the map comes back with Int keys.
     */
    class IntStringMapTokenA internal constructor() : TypeToken<HashMap<Int, String>>()
    class IntStringMapTokenB internal constructor() : TypeToken<HashMap<Int, String>>()

    /**
     * Null until getUser loads it or setUser assigns it; setUser ignores null, so nothing in this
     * object clears it once it is set.
     */
    private var cachedUser: User? = null

    /** The signed-in user, as a property: getUser / setUser. */
    var user: User?
        @JvmName("user") get() = getUser()
        /**
         * The JvmName annotations give these accessors JVM names that differ from the default
         * getUser/setUser, which would clash with the explicit methods of the same signature
         * below; every property here follows the same pattern. Assigning null is a no-op because
         * setUser ignores null.
         */
        @JvmName("user") set(value) = setUser(value)

    /** The preference-backed settings below as properties, for callers that read them so. */
    var b2cUrl: String?
        @JvmName("b2cUrl") get() = getB2cUrl()
        /**
         * Null is stored as an empty string, and getB2cUrl then returns that empty string rather
         * than the default URL, because a getString default applies only when the key is absent.
         */
        @JvmName("b2cUrl") set(value) = setB2cUrl(value ?: "")

    var secondaryUrl: String?
        @JvmName("secondaryUrl") get() = getSecondaryUrl()
        /**
         * Same rule as b2cUrl: null is stored as "", which hides the default secondary URL from
         * then on.
         */
        @JvmName("secondaryUrl") set(value) = setSecondaryUrl(value ?: "")

    var b2cUrlEnabled: Boolean
        @JvmName("b2cUrlEnabled") get() = getB2cUrlEnabled()
        @JvmName("b2cUrlEnabled") set(value) = setB2cUrlEnabled(value)

    var paOutcomeEnabled: Boolean?
        @JvmName("paOutcomeEnabled") get() = getPaOutcomeEnabled()
        /**
         * Assigning null stores false; reading gives null only when there is no application
         * context.
         */
        @JvmName("paOutcomeEnabled") set(value) = setPaOutcomeEnabled(value ?: false)

    var isReferralEnabled: Boolean
        @JvmName("referralEnabled") get() = isReferralEnabled()
        @JvmName("referralEnabled") set(value) = setReferralEnabled(value)

    var isDatadogEnabled: Boolean
        @JvmName("datadogEnabled") get() = isDatadogEnabled()
        @JvmName("datadogEnabled") set(value) = setDatadogEnabled(value)

    /**
     * Reading this can generate and persist an id the first time, through getDeviceUniqueId.
     */
    val deviceUniqueId: String
        @JvmName("deviceUniqueId") get() = getDeviceUniqueId()

    /**
     * Loads lazily: while cachedUser is null, each call reopens the encrypted file and tries to
     * read the JSON, so when no user was ever stored every call pays for that read. The listed
     * JSON and crypto exceptions are logged and swallowed, which leaves the result null; exception
     * types not listed here propagate to the caller.
     */
    fun getUser(): User? {
        if (cachedUser == null) {
            try {
                val applicationContext = EMISMobileApplication.instance?.appContext

                if (applicationContext != null) {
                    // Opens the file named by R.string.encrypted_cache with a master key from
                    // MasterKeys.getOrCreate, which creates the AES-256-GCM key in the Android
                    // keystore on first use. Key names are encrypted deterministically with
                    // AES256_SIV so lookups by name still work, and values with AES256_GCM.
                    // setUser opens the file with the same parameters, and both must stay
                    // identical for stored values to decrypt.
                    val securedPreferences = EncryptedSharedPreferences.create(applicationContext.resources.getString(R.string.encrypted_cache),
                            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                            applicationContext,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

                    val json = securedPreferences.getString(applicationContext.resources.getString(R.string.cached_user_key), "")
                    // A missing key returns the empty default, so no parsing is attempted and the
                    // cache stays null.
                    if (json != null && json.isNotEmpty()) {
                        // An anonymous TypeToken subclass captures the User type for
                        // deserialisation.
                        val itemType = (object : TypeToken<User>() {}).type
                        cachedUser = JsonUtils.fromJson(json, itemType) as User?
                    }
                }
            } catch (e: JsonSyntaxException) {
                AnalyticsHelper.logException(e)
            } catch (nsae: NoSuchAlgorithmException) {
                AnalyticsHelper.logException(nsae)
            } catch (ike: InvalidKeyException) {
                AnalyticsHelper.logException(ike)
            } catch (buffer: NoSuchPaddingException) {
                AnalyticsHelper.logException(buffer)
            } catch (iape: InvalidAlgorithmParameterException) {
                AnalyticsHelper.logException(iape)
            } catch (ibse: IllegalBlockSizeException) {
                AnalyticsHelper.logException(ibse)
            } catch (bpe: BadPaddingException) {
                AnalyticsHelper.logException(bpe)
            }
        }

        return cachedUser
    }

    /**
     * A null user is ignored. The user is written to storage only when KeyGenerator returns a
     * non-null key for UniqueIdProvider.uniqueId and a context exists, yet cachedUser is replaced
     * in every non-null case, so without a key or context the new user is held only in memory for
     * the rest of the process.
     */
    fun setUser(newUser: User?) {
        if (newUser != null) {
            if (KeyGenerator.getKey(UniqueIdProvider.uniqueId) != null) {
                try {
                    val json = JsonUtils.toJson(newUser)

                    val applicationContext = EMISMobileApplication.instance?.appContext
                    if (applicationContext != null) {
                        val securedPreferences = EncryptedSharedPreferences.create(applicationContext.resources.getString(R.string.encrypted_cache),
                                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                                applicationContext,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

                        val edit = securedPreferences.edit()
                        edit.putString(applicationContext.resources.getString(R.string.cached_user_key), json)
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        edit.apply()

                        // The command is named by a fully qualified class-name string, so the
                        // compiler cannot catch a rename of that class. This runs before
                        // cachedUser is updated, so anything it triggers synchronously that calls
                        // getUser still sees the previously cached user, if one was cached.
                        CommandRunner.execute("com.beltalia.emismobile.framework.serviceaccess.commandlist.InvalidateRouterCache", null)
                    }
                } catch (nsae: NoSuchAlgorithmException) {
                    AnalyticsHelper.logException(nsae)
                } catch (ike: InvalidKeyException) {
                    AnalyticsHelper.logException(ike)
                } catch (buffer: NoSuchPaddingException) {
                    AnalyticsHelper.logException(buffer)
                } catch (iape: InvalidAlgorithmParameterException) {
                    AnalyticsHelper.logException(iape)
                } catch (ibse: IllegalBlockSizeException) {
                    AnalyticsHelper.logException(ibse)
                } catch (bpe: BadPaddingException) {
                    AnalyticsHelper.logException(bpe)
                }
            }
            cachedUser = newUser
        }
    }

    /**
     * patient, services, secondaryServices and carePlanConfig are memory-only: nothing here
     * persists them, so they are null after each process start until a caller assigns them.
     */
    var patient: PatientDetails? = null

    var services: ArrayList<UserServices>? = null

    var secondaryServices: ArrayList<UserServices>? = null

    var carePlanConfig: CarePlanConfiguration? = null

    /**
     * -1 marks "not yet loaded" and is also the default read from storage.
     */
    private var siteId: Int = -1

    /**
     * Because -1 doubles as the stored default, when no site id was ever saved (or -1 was saved)
     * every call re-reads preferences and returns -1.
     */
    fun getSiteId(): Int {
        if (siteId == -1) {
            val applicationContext = EMISMobileApplication.instance?.appContext

            if (applicationContext != null) {
                val sharedPreferences = applicationContext.getSharedPreferences(applicationContext.resources.getString(R.string.app_preferences), MODE_PRIVATE)
                siteId = sharedPreferences.getInt(applicationContext.resources.getString(R.string.site_id_key), -1)
            }
        }

        return siteId
    }

    /**
     * The memory copy is updated only alongside the stored value, so with no context the new id is
     * dropped entirely.
     */
    fun setSiteId(newSiteId: Int) {
        val applicationContext = EMISMobileApplication.instance?.appContext
        if (applicationContext != null) {
            val sharedPreferences = applicationContext.getSharedPreferences(applicationContext.resources.getString(R.string.app_preferences), MODE_PRIVATE)

            val edit = sharedPreferences.edit()
            edit.putInt(applicationContext.resources.getString(R.string.site_id_key), newSiteId)
            edit.apply()

            siteId = newSiteId
        }
    }

    /**
     * Stores the current user's terminology under terminology_key in app preferences as a JSON map
     * from the user's cdb to terminology. It sets AppUtils.setAppPreferenceFlag when the
     * terminology previously stored for this user differs, ignoring case, from the session's
     * current one. direction matters only in the first step: when it is 1 and the stored value is
     * still a bare read or snomed label, that label is taken as the old terminology instead of
     * being parsed as a map.
     */
    fun saveUserEntry(direction: Int) {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val entry = context.resources.getString(R.string.app_preferences)

            val sharedPreferences = context.getSharedPreferences(entry, MODE_PRIVATE)
            val edit = sharedPreferences.edit()

            // Empty when there is no user, no session or no terminology.
            val currentTerm = getUser()?.session?.terminology ?: ""

            // Reads the same file as sharedPreferences above, so both reads see the same value.
            var oldTerm: String? = context.getSharedPreferences(context.resources.getString(R.string.app_preferences), MODE_PRIVATE)
                    .getString(context.resources.getString(R.string.terminology_key), "") ?: ""

            // The stored value is either a plain terminology label or a JSON map of user id to terminology
            oldTerm = when {
                (direction == 1) && (oldTerm.equals(ResourceConstants.readLabel, true) || oldTerm.equals(ResourceConstants.snomedLabel, true)) -> oldTerm
                // Any other non-empty value is parsed as the map, and the entry for the current
                // user's cdb is used. For example, with a map holding 12 → "x", cdb 12 gives "x"
                // and cdb 7 gives "".
                oldTerm!!.isNotEmpty() -> {
                    val itemType = IntStringMapTokenB().type
                    val termMap = JsonUtils.fromJson(oldTerm, itemType) as HashMap<Int?, String?>?

                    if (termMap != null) {
                        if (termMap.containsKey(getUser()?.cdb)) termMap[getUser()?.cdb] else ""
                    } else {
                        ""
                    }
                }
                else -> ""
            }

            // Compared ignoring case: an old "X" against a current "x" leaves the flag false,
            // while an old "" against a current "x" sets it true.
            AppUtils.setAppPreferenceFlag(!oldTerm.equals(currentTerm, true))

            val type = context.resources.getString(R.string.terminology_key)
            val jsonPreviousValues = sharedPreferences.getString(context.resources.getString(R.string.terminology_key), "")

            // A stored bare label is dropped rather than kept, so the first save after it replaces
            // it with a fresh map; for example, a stored label with cdb 5 and terminology "t"
            // becomes a map holding only 5 → "t".
            val termMap = when {
                jsonPreviousValues?.isNotEmpty() == true && !(jsonPreviousValues.equals(ResourceConstants.readLabel, true) || jsonPreviousValues.equals(ResourceConstants.snomedLabel, true)) -> {
                    val itemType = IntStringMapTokenA().type
                    JsonUtils.fromJson(jsonPreviousValues, itemType) as HashMap<Int?, String?>
                }
                else -> HashMap()
            }
            val currentUser = getUser()
            if (currentUser != null) {
                // With no user the map is written back unchanged, and a bare label is still
                // replaced by an empty map.
                termMap[currentUser.cdb] = currentTerm
            }
            edit.putString(type, JsonUtils.toJson(termMap))

            edit.apply()
        }
    }

    /**
     * Reads the Int stored under the user's cdb, as a string key, in org preferences and sets
     * AppUtils.setUserPreferenceFlag when it differs from orgConfig.mkbVersion, then stores entry
     * under that key. A missing mkbVersion counts as 0. With no user, storedValue is null and
     * currentValue is 0, so the flag is set to true and nothing is written.
     */
    fun saveOrgValue(entry: Int) {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val entries = context.resources.getString(R.string.org_preferences)

            val sharedPreferences = context.getSharedPreferences(entries, MODE_PRIVATE)
            val edit = sharedPreferences.edit()

            val currentValue = getUser()?.orgConfig?.mkbVersion ?: 0

            val previousSharedPreferences = context.getSharedPreferences(entries, MODE_PRIVATE)
            val storedValue = getUser()?.cdb?.let { previousSharedPreferences.getInt(it.toString(), 0) }

            AppUtils.setUserPreferenceFlag(storedValue != currentValue)

            val id = getUser()?.cdb
            // Only a positive cdb is written; for null, zero or negative ids the flag above is
            // still set but nothing is stored.
            if (id != null && id > 0) {
                edit.putInt(id.toString(), entry)
                edit.apply()
            }
        }
    }

    /**
     * commit writes synchronously and blocks the caller until the disk write finishes, unlike the
     * apply calls used elsewhere; its boolean result is ignored.
     */
    fun setOfflineCount(currentOfflineEntries: Int) {
        val context = EMISMobileApplication.instance?.appContext

        if(context != null) {
            val sharedPreferencesName = "Offline"
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            edit.putInt(context.resources.getString(R.string.offline_count_key), currentOfflineEntries)
            edit.commit()
        }
    }

    /**
     * ResourceConstants.batchSize when no count was ever stored, and 0 when there is no context.
     */
    fun getOfflineCount(): Int {
        val context = EMISMobileApplication.instance?.appContext

        if(context != null) {
            val sharedPreferencesName = "Offline"
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            return sharedPreferences.getInt(context.resources.getString(R.string.offline_count_key), ResourceConstants.batchSize)
        }

        return 0
    }

    /**
     * Shares one preferences file with setReferralEnabled and setDatadogEnabled; each flag has its
     * own key and is written with a synchronous commit.
     */
    fun setPaOutcomeEnabled(paOutcomeEnabled: Boolean) {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = "FirebaseConfig"
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            edit.putBoolean(context.resources.getString(R.string.firebase_enabled_key), paOutcomeEnabled)
            edit.commit()
        }
    }

    /**
     * Defaults to true when the flag was never stored; null is returned only without a context.
     */
    fun getPaOutcomeEnabled(): Boolean? {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = "FirebaseConfig"
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            return sharedPreferences.getBoolean(context.resources.getString(R.string.firebase_enabled_key), true)
        }

        return null
    }

    /**
     * Writes synchronously with commit, like the other flags in this file.
     */
    fun setReferralEnabled(referralEnabled: Boolean) {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = "FirebaseConfig"
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            edit.putBoolean(context.resources.getString(R.string.firebase_crash_enabled_key), referralEnabled)
            edit.commit()
        }
    }

    /**
     * Unlike getPaOutcomeEnabled, a missing context here reports true.
     */
    fun isReferralEnabled(): Boolean {
        val context = EMISMobileApplication.instance?.appContext
        if (context != null) {
            val sharedPreferencesName = "FirebaseConfig"
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            return sharedPreferences.getBoolean(context.resources.getString(R.string.firebase_crash_enabled_key), true)
        }

        return true
    }

    fun setDatadogEnabled(datadogEnabled: Boolean) {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = "FirebaseConfig"
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            edit.putBoolean(context.resources.getString(R.string.firebase_analytics_enabled_key), datadogEnabled)
            edit.commit()
        }
    }

    /**
     * Defaults to true both when the flag was never stored and when there is no context.
     */
    fun isDatadogEnabled(): Boolean {
        val context = EMISMobileApplication.instance?.appContext
        if (context != null) {
            val sharedPreferencesName = "FirebaseConfig"
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            return sharedPreferences.getBoolean(context.resources.getString(R.string.firebase_analytics_enabled_key), true)
        }

        return true
    }

    /**
     * Empty when there is no user, no services or no name.
     */
    fun getUserServiceName(): String = getUser()?.services?.name ?: ""

    /**
     * The keys below are literal strings in the same app preferences file that holds the
     * terminology map and the boolean maps. The defaults differ: spinnerPosition reads 0, while
     * markerPosition and SelectedListPosition read -1.
     */
    fun getSpinnerPosition(): Int {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.resources.getString(R.string.app_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            return sharedPreferences.getInt("spinnerPosition", 0)
        }
        return 0
    }

    fun setSpinnerPosition(position: Int) {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.resources.getString(R.string.app_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            edit.putInt("spinnerPosition", position)
            edit.apply()
        }
    }

    fun getMarkerPosition(): Int {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.resources.getString(R.string.app_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            return sharedPreferences.getInt("markerPosition", -1)
        }
        return -1
    }

    fun setMarkerPosition(position: Int) {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.resources.getString(R.string.app_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            edit.putInt("markerPosition", position)
            edit.apply()
        }
    }

    fun getSelectedListPosition(): Int {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.resources.getString(R.string.app_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            return sharedPreferences.getInt("SelectedListPosition", -1)
        }
        return -1
    }

    fun setSelectedListPosition(position: Int) {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.resources.getString(R.string.app_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            edit.putInt("SelectedListPosition", position)
            edit.apply()
        }
    }

    /**
     * Works on any named preferences file, with apply; without a context the value is silently not
     * stored.
     */
    fun setPreferenceString(sharedPreferencesName: String, key: String, value: String) {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            edit.putString(key, value)
            edit.apply()
        }
    }

    /**
     * Returns "" both when the key is absent and when there is no context, so callers cannot tell
     * the two apart.
     */
    fun getPreferenceString(sharedPreferencesName: String, key: String): String? {
        val context = EMISMobileApplication.instance?.appContext
        if (context != null) {
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            return sharedPreferences.getString(key, "")
        }
        return ""
    }

    /**
     * Returns null when there is no context or nothing is stored; otherwise the whole stored map
     * is parsed on each call.
     */
    fun getTemplateComponentGuidDownloaded(): HashMap<Int?, Boolean?>? {
        val context = EMISMobileApplication.instance?.appContext

        if (context == null) return null

        val sharedPreferencesName = context.resources.getString(R.string.app_preferences)
        val key = "templateComponentGuidDownloaded"
        val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
        val json = sharedPreferences.getString(key, "")

        if (json != null && json.isNotEmpty()) {
            val itemType = (object : TypeToken<HashMap<Int?, Boolean?>>() {}).type
            return JsonUtils.fromJson(json, itemType) as HashMap<Int?, Boolean?>?
        }

        return null
    }

    /**
     * Read-modify-write of the whole map: for example, a stored map of 3 → true, after a call with
     * (4, false), is written back as 3 → true and 4 → false. A null key or value is put into the
     * map as given.
     */
    fun setTemplateComponentGuidDownloaded(key: Int?, value: Boolean?) {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.resources.getString(R.string.app_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            val valueMap = getTemplateComponentGuidDownloaded() ?: HashMap()
            valueMap[key] = value
            edit.putString("templateComponentGuidDownloaded", JsonUtils.toJson(valueMap))
            edit.apply()
        }
    }

    /**
     * mapName is used directly as a key in the app preferences file, so a name equal to another
     * key there, such as spinnerPosition, overwrites that value. Entries are only ever set to
     * true; nothing here removes them.
     */
    fun addToBooleanMap(key: Int, mapName: String) {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.resources.getString(R.string.app_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            val valueMap = getBooleanMap(mapName) ?: HashMap()
            valueMap[key] = true
            edit.putString(mapName, JsonUtils.toJson(valueMap))
            edit.apply()
        }
    }

    fun getBooleanMap(mapName: String): HashMap<Int?, Boolean?>? {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.resources.getString(R.string.app_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            val json = sharedPreferences.getString(mapName, "")
            if (json != null && json.isNotEmpty()) {
                val itemType = (object : TypeToken<HashMap<Int?, Boolean?>>() {}).type
                return JsonUtils.fromJson(json, itemType) as HashMap<Int?, Boolean?>?
            }
        }

        return null
    }

    /**
     * A boolean under "B2CUrl" in the b2c preferences file, separate from the URL string that
     * getB2cUrl keeps in the url preferences file. It defaults to true when not stored and when
     * there is no context.
     */
    fun getB2cUrlEnabled(): Boolean {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.resources.getString(R.string.b2c_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            return sharedPreferences.getBoolean("B2CUrl", true)
        }

        return true
    }

    fun setB2cUrlEnabled(useB2cUrl: Boolean) {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.resources.getString(R.string.b2c_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            edit.putBoolean("B2CUrl", useB2cUrl)
            edit.apply()
        }
    }

    /**
     * Falls back to the StringIds.defaultB2cUrl resource only when the key is absent, and to ""
     * when there is no context.
     */
    fun getB2cUrl(): String? {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.getString(R.string.url_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            return sharedPreferences.getString(context.getString(R.string.b2c_url_key), context.getString(StringIds.defaultB2cUrl))
        }

        return ""
    }

    fun setB2cUrl(url: String) {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.getString(R.string.url_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            edit.putString(context.getString(R.string.b2c_url_key), url)
            edit.apply()
        }
    }

    /**
     * Same lookup as getB2cUrl, with the secondary key and the StringIds.defaultSecondaryUrl
     * fallback.
     */
    fun getSecondaryUrl(): String? {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.getString(R.string.url_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            return sharedPreferences.getString(context.getString(R.string.secondary_url_key), context.getString(StringIds.defaultSecondaryUrl))
        }

        return ""
    }

    fun setSecondaryUrl(url: String) {
        val context = EMISMobileApplication.instance?.appContext

        if (context != null) {
            val sharedPreferencesName = context.getString(R.string.url_preferences)
            val sharedPreferences = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)
            val edit = sharedPreferences.edit()
            edit.putString(context.getString(R.string.secondary_url_key), url)
            edit.apply()
        }
    }

    /**
     * Returns the id stored under "UniqueId" in the Device_Id file, and otherwise builds one from
     * ANDROID_ID or a random UUID and stores it, so later calls give the same value. This method
     * uses applicationContext rather than appContext, and without a context sharedPreferences is
     * null, so nothing is stored.
     */
    fun getDeviceUniqueId(): String {
        val sharedPreferencesName = "Device_Id"
        val context = EMISMobileApplication.instance?.applicationContext
        val sharedPreferences = context?.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE)

        var deviceUniqueIdentifier: String? = null

        if (sharedPreferences != null) {
            if (sharedPreferences.contains("UniqueId")) {
                deviceUniqueIdentifier = sharedPreferences.getString("UniqueId", null)
            }
        }
        if (deviceUniqueIdentifier == null) {
            // Fall back to a random id when ANDROID_ID is missing, the known shared value, or too short
            val androidId = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
            // Rejects a null id, one specific fixed value and any id shorter than 15 characters;
            // for example, a 14-character ANDROID_ID falls back to a random UUID.
            if (androidId == null || androidId == "9774d56d682e549c" || androidId.length < 15) {
                deviceUniqueIdentifier = UUID.randomUUID().toString()
            } else {
                deviceUniqueIdentifier = androidId
            }

            val prefsEditor = sharedPreferences?.edit()
            // apply makes the id visible to the next read at once, so a repeat call in the same
            // process returns it rather than making a new one.
            prefsEditor?.putString("UniqueId", deviceUniqueIdentifier)?.apply()
        }
        // Both branches above assign a non-null string, so the smart cast satisfies the non-null
        // String return type.
        return deviceUniqueIdentifier
    }
}
