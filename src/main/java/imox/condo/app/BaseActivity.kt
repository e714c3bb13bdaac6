/*
 * Base activity that subclasses extend to get a shared loading dialog, a retry/close
 * communication-error dialog and a theme style read from shared preferences. Its start and stop
 * hooks report each visible activity to CondoApp. When CondoApp says the app has gone to the
 * background, the global state held by GB and Global is saved. On start, that state is reloaded
 * from storage if it is missing in memory. Subclasses override retryError to react to the dialogs'
 * retry button.
 */
package imox.condo.app

import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import imox.condo.app.global.GB
import imox.condo.app.global.Global
import imox.condo.app.other.CondoApp

@Suppress("ResourcePackage")
open class BaseActivity : AppCompatActivity() {
    private var mProgressDialog: ProgressDialog? = null

    private var prefs: SharedPreferences? = null

    @JvmOverloads protected fun showProgressDialog(message: String = getString(R.string.loading)) {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog(this).apply {
                setMessage(message)
                isIndeterminate = true
            }
        }
        mProgressDialog!!.show()
    }

    protected fun hideProgressDialog() {
        mProgressDialog?.run {
            if (isShowing)
                dismiss()
        }
    }

    /**
     * The stop is reported to CondoApp before the background check. Data and profile are saved
     * only when CondoApp reports the app in the background, not on every move between its own
     * activities.
     */
    override fun onStop() {
        CondoApp.activityStopped()
        if (CondoApp.isApplicationOnBackground()) {
            GB.getIns().savePersistentData(this)
            Global.savePersistentProfile(this)
        }
        hideProgressDialog()
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        CondoApp.activityStarted()
        // Persisted data is reloaded when no profile id or no locale is in memory.
        if (Global.profileId.isNullOrEmpty() || GB.getIns().defLocale == null) {
            GB.getIns().retrievePersistentData(this)
        }
    }

    /**
     * Each time the theme is requested, the stored style is forced over the base theme. If that
     * throws, null is returned in place of a theme.
     */
    override fun getTheme(): Resources.Theme? {
        return try {
            super.getTheme().apply{
                applyStyle(getGlobalTheme(), true)
            }
        } catch (e: Exception) {
            null
        }
    }

    protected fun getGlobalTheme(): Int {
        // Preferences are fetched once and cached in the field. With no stored "default_theme",
        // AppTheme_Small is used.
        prefs = prefs ?: getSharedPreferences(GB.getIns().PREFS_NAME, Context.MODE_PRIVATE)
        return prefs!!.getInt(
            "default_theme", R.style.AppTheme_Small)
    }

    fun showNoInternetDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.comunication_error)
                .setMessage(R.string.comunication_error_message)
                .setCancelable(false)
                .setPositiveButton(R.string.retry_label) { _, _ ->
                    retryError()
                }
                .setNegativeButton(R.string.close_label) { _, _ ->
                    // do nothing
                }
                .show()
    }

    fun showNoDataFound() {
    }

    fun showNoInternetDialog(title: Int, message: Int) {
        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.retry_label) { _, _ ->
                    retryError()
                }
                .setNegativeButton(R.string.close_label) { _, _ ->
                    // do nothing
                }
                .show()
    }

    /**
     * No-op hook run by the retry button of both error dialogs; subclasses override it to reload
     * their data.
     */
    open fun retryError() {}

    companion object {
        /**
         * Runs once when the class is first loaded, before any subclass activity exists, so vector
         * drawables can be used from resources.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
