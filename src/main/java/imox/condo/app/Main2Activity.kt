/*
 * Runs the condo app's home screen: a navigation drawer, a grid of feature icons, a
 * pending-message badge and an emergency alert. On a fresh start, onCreate applies the saved
 * language and recreates; onStart then registers a FirebaseAuth listener that sends signed-out or
 * unverified users to the welcome or login screen and looks up a verified user's profile on the
 * server. A found profile goes into the GB and Global singletons and stays live through a
 * Firestore listener that refreshes the header, logo and badge. Each confirmed emergency writes
 * one Emergency document for a resolved condo.
 */
package imox.condo.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Source
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso

import imox.condo.app.accounts.AccountsActivity
import imox.condo.app.contact.ContactActivity
import imox.condo.app.entity.Condo
import imox.condo.app.entity.Emergency
import imox.condo.app.entity.MenuOptions
import imox.condo.app.entity.Profile
import imox.condo.app.entity.RealEstate
import imox.condo.app.global.GB
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper
import imox.condo.app.helper.Fn
import imox.condo.app.incident.IncidentsActivity
import imox.condo.app.login.LoginFirebaseActivity
import imox.condo.app.message.MessageActivity
import imox.condo.app.news.NewsActivity
import imox.condo.app.other.AboutActivity
import imox.condo.app.other.AccountConfActivity
import imox.condo.app.other.CondoApp
import imox.condo.app.other.SettingsActivity
import imox.condo.app.other.WelcomeActivity
import imox.condo.app.politics.PoliticsActivity
import imox.condo.app.profile.ProfileActivity
import imox.condo.app.reservations.ReservationListActivity
import imox.condo.app.reservations.ReservationsActivity
import imox.condo.app.security.SecurityActivity
import imox.condo.app.services.ServicesActivity

import java.util.ArrayList
import java.util.Locale

import syntepro.util.PickerEditText

/**
 * Overrides BaseActivity's retryError so that a retry repeats the profile lookup; the view fields
 * below are bound in onCreate, and the lateinit ones throw if read before it.
 */
class Main2Activity : BaseActivity() {
    private var drawer: DrawerLayout? = null
    private var navigationView: NavigationView? = null
    private lateinit var toolbar: Toolbar
    private var navHeader: View? = null
    private lateinit var imgProfile: ImageView
    private lateinit var userNameId: TextView
    private lateinit var mHeader: LinearLayout

    /**
     * The condo an emergency is sent for. It stays null until a condo list loads, then holds the
     * first entry or, with several, the one matching the profile's condoResiding; the confirm and
     * countdown handlers send for it directly once it is set.
     */
    var condo: Condo ? = null
    /**
     * Cached result of Global.getCondoList. An empty list means nothing is loaded yet, so the
     * emergency tap and doReservations load it first; once filled it is reused for the life of
     * this instance.
     */
    var condos: MutableList<Condo> = ArrayList()
    /**
     * Set true when the emergency dialog is confirmed or its countdown runs out, and cleared by
     * each tap on the alert and by the one send it allows. Until then, sendEmergency does nothing.
     */
    var sendedEmergency: Boolean = false

    /**
     * Built in onCreate, added once in onStart and removed in onDestroy, so it reacts only while
     * this instance exists.
     */
    private var mAuthListener: FirebaseAuth.AuthStateListener? = null
    /**
     * Picker field whose item is the selected condo; getCommonSpace reads item with !!, so
     * reservations depend on getCondos or getCondosReservations having filled it from a non-empty
     * list.
     */
    private lateinit var condoList: PickerEditText<Condo>

    /**
     * Badge text holding the count of pending messages; it is hidden when there are none.
     */
    private lateinit var mTotalNotifications: TextView
    private lateinit var mMenuId: LinearLayout

    private var mAuth: FirebaseAuth? = null
    /**
     * True while the welcome or login screen is open because no user was signed in, so repeated
     * null-user callbacks start only one login. It is cleared when a verified user appears or the
     * login screen returns.
     */
    private var inLogin: Boolean = false
    /**
     * True from the start of checkUserProfile until it finds a profile, or until the welcome
     * screen returns; while it is set, the auth listener and onActivityResult start no second
     * lookup. It stays set when no profile is found, and retryError calls checkUserProfile without
     * consulting it.
     */
    private var inCheckUserProfile: Boolean = false
    /**
     * Reset whenever a lookup starts, so the first profile snapshot that follows runs initActivity
     * once and sets it again.
     */
    private var activityStarted: Boolean = false
    /**
     * Makes onStart add the auth listener only the first time, since onStart runs again on every
     * return to this screen.
     */
    private var authStarted: Boolean = false
    private var freshStart: Boolean = false
    /**
     * Profile document listener from readProfileData; it is removed before re-registering, on
     * logout and in onDestroy.
     */
    private var listenerProfile: ListenerRegistration? = null
    /**
     * Pending-message listener from updateBadgeIcons; it is removed in onPause, onDestroy and
     * logOut, and added again by onResume.
     */
    private var listenerMessage: ListenerRegistration? = null
    /**
     * The default Firestore instance is shared across the process, so the settings applied in
     * onCreate affect every other user of it.
     */
    private val db = FirebaseFirestore.getInstance()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main2)

        toolbar = findViewById(R.id.main_toolbar)
        drawer = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.nav_view)
        // A null tint list makes the drawer show each menu icon in its own colours instead of one
        // tint colour.
        navigationView!!.itemIconTintList = null

        mTotalNotifications = findViewById(R.id.total_notificationsId)
        mMenuId = findViewById(R.id.menuId)
        condoList = findViewById(R.id.condoId)
        mHeader = findViewById(R.id.headerId)

        // Only a launch without saved state counts as fresh. setLanguage ends with recreate(), and
        // the new instance receives a bundle, so it skips this block instead of recreating again.
        // Traced: launch, setLanguage, recreate, then the second onCreate sees a non-null bundle
        // and runs getVersion below. Below API 17 the block never runs, so freshStart stays false
        // and no version check follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && savedInstanceState == null) {
            freshStart = true
            setLanguage()
        }

        // Turns off Firestore's local cache and keeps TLS on.
        val settings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .setSslEnabled(true)
                .build()

        // Once the first onCreate applies these settings, isPersistenceEnabled reads false, so
        // later instances, such as the recreated one, skip the assignment; Firestore refuses
        // settings changes after the instance has been used.
        if (db.firestoreSettings.isPersistenceEnabled) {
            db.firestoreSettings = settings
        }

        mAuth = FirebaseAuth.getInstance()
        // Firebase calls this when it is registered in onStart and again on each sign-in or
        // sign-out. With no user, the first callback opens the welcome or login screen and inLogin
        // holds back repeats; an unverified email shows a notice and opens login; a verified user
        // refreshes the badge and starts the profile lookup unless one is already running.
        mAuthListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            if (firebaseAuth.currentUser == null) {
                if (!inLogin) {
                    inLogin = true
                    doLogin()
                }
            } else {
                // reload() returns a task that is not awaited, so the verified check below reads
                // the user state already held in memory.
                firebaseAuth.currentUser!!.reload()
                if (!firebaseAuth.currentUser!!.isEmailVerified) {
                    Toast.makeText(this, "Email still not verified!", Toast.LENGTH_SHORT).show()
                    doLogin()
                } else {
                    inLogin = false
                    if (!inCheckUserProfile) {
                        updateBadgeIcons()
                        inCheckUserProfile = true
                        checkUserProfile(firebaseAuth.currentUser!!.uid)
                        // Cleared after starting the lookup; its results arrive later on the main
                        // thread, so the first profile snapshot still sees false and runs
                        // initActivity.
                        activityStarted = false
                    }
                }
            }
        }

        // The drawer header is the navigation view's first header view; the photo, name and edit
        // button are found inside it.
        navHeader = navigationView!!.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        imgProfile = navHeader!!.findViewById(R.id.img_profile)

        userNameId = navHeader!!.findViewById(R.id.nameId)
        val edit_profile_id = navHeader!!.findViewById<Button>(R.id.edit_profile_id)
        edit_profile_id.setOnClickListener {
            EditProfile()
            drawer!!.closeDrawers()
        }

        setUpNavigationView()
        // Publishes this running instance through the GB singleton.
        GB.getIns().mainActivity = this
        // Sizes and wires the icon grid, which needs the layout set above.
        configureMenu()

        // The version check runs once, on the instance that the fresh start's recreate() brings
        // up, so the prompt shows on the live screen and a later recreate does not show it twice.
        if (savedInstanceState?.getBoolean(RECREAR) == true) {
            getVersion()
        }

    }

    override fun onPause() {
        super.onPause()
        // The badge listener stops while the screen is in the background; onResume registers it
        // again through updateBadgeIcons.
        listenerMessage?.remove()
    }

    override fun onDestroy() {
        super.onDestroy()
        // What this instance registered goes with it, so a recreated or closed screen no longer
        // reacts to auth or profile changes, nor brings its badge listener back.
        mAuthListener?.let { mAuth?.removeAuthStateListener(it) }
        listenerProfile?.remove()
        listenerMessage?.remove()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // A value is always written so the bundle handed to the recreated instance is present.
        // It is true only when the fresh start's setLanguage recreates, which asks the new
        // instance for the version check.
        savedInstanceState.putBoolean(RECREAR, freshStart)
    }

    /**
     * Reads one fixed document of the version collection and compares its CondoAppAndroid field
     * with the installed versionName as plain strings. Any difference, newer or older, shows a
     * non-cancelable dialog whose Update button opens the app's store page and whose Close button
     * only dismisses it. A missing document or a failed read shows nothing.
     */
    private fun getVersion() {
        db.collection("version").document("4PsBAWDKHX7pEp9B8LqJ")
                .get()
                .addOnSuccessListener {  document ->
                    if (document.exists()) {
                        val remoteVersion = document.get("CondoAppAndroid").toString()
                        val localVersion = getLocalVersion()
                        if (remoteVersion != localVersion) {
                            // Popup dialog
                            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
                            alertDialog
                                    .setTitle(getString(R.string.warning_message))
                                    .setMessage(R.string.version_message)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.update) { _, _ ->
                                            val uri = Uri.parse("https://play.google.com/store/apps/details?id=imox.condo.app")
                                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                                    }
                                    .setNegativeButton(R.string.close_label) { _, _ ->
                                    }
                            alertDialog.show()
                        }
                    }
                }
                .addOnFailureListener { exception ->
                }
    }

    private fun getLocalVersion() : String {
        var version = ""
        // get currently installed version from PackageManager
        try {
            // versionName of this app's own package; if the lookup throws NameNotFoundException,
            // the initial value is returned.
            version = packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return version
    }

    public override fun onStart() {
        super.onStart()
        // Runs once per instance. FirebaseAuth calls a newly added listener right away with the
        // current state, so this registration starts the login or the profile lookup.
        if (!authStarted) {
            mAuth?.addAuthStateListener(mAuthListener!!)
            authStarted = true
        }
    }

    public override fun onResume() {
        super.onResume()
        // Restores the badge listener removed in onPause; before a profile id is known, the call
        // returns at once.
        updateBadgeIcons()
    }

    private fun doIncidents() {
        // REORDER_TO_FRONT brings an already running instance of the target screen to the top of
        // its task instead of creating another; the other feature launchers below use the same
        // three flags.
        val menuIntent = Intent(this, IncidentsActivity::class.java)
        menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(menuIntent)
    }

    private fun doAccountConf() {
        val menuIntent = Intent(this, AccountConfActivity::class.java)
        menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(menuIntent)
    }

    private fun doHelp() {
        // Returns without starting anything when the constant is blank; otherwise the page opens
        // in whatever app handles ACTION_VIEW for it.
        if (HELP_URL.isEmpty()) return
        val helpIntent = Intent(Intent.ACTION_VIEW)
        helpIntent.data = Uri.parse(HELP_URL)
        startActivity(helpIntent)
    }

    private fun doPrivacyPolicy() {
        // Same guard and view intent as doHelp, for the privacy page.
        if (PRIVACY_POLICY_URL.isEmpty()) return
        val helpIntent = Intent(Intent.ACTION_VIEW)
        helpIntent.data = Uri.parse(PRIVACY_POLICY_URL)
        startActivity(helpIntent)
    }

    private fun doNews() {
        val menuIntent = Intent(this, NewsActivity::class.java)
        menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(menuIntent)
    }

    private fun doSecurity() {
        val menuIntent = Intent(this, SecurityActivity::class.java)
        menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(menuIntent)
    }

    private fun doContact() {
        val menuIntent = Intent(this, ContactActivity::class.java)
        menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(menuIntent)
    }

    private fun doPolitics() {
        val menuIntent = Intent(this, PoliticsActivity::class.java)
        menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(menuIntent)
    }

    private fun doAccounts() {
        val menuIntent = Intent(this, AccountsActivity::class.java)
        menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(menuIntent)
    }

    private fun doServices() {
        val menuIntent = Intent(this, ServicesActivity::class.java)
        menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(menuIntent)
    }

    /**
     * Number of reservation types for the selected condo's real estate, fetched once. Zero means
     * not fetched yet, so a fetch that returns no types is repeated on the next tap.
     */
    private var commonSpaces:Int = 0
    /**
     * With no condos cached, getCondosReservations loads them, fills the picker field and then
     * calls getCommonSpace; otherwise it goes straight there.
     */
    private fun doReservations() {
        if(condos.size > 0) {
            getCommonSpace()
        }else{
            getCondosReservations()
        }
    }

    /**
     * Chooses the reservations screen by type count: more than 15 opens ReservationsActivity,
     * while 1 to 15 opens ReservationListActivity with the real estate id, a type id of -1 and the
     * selected condo. For example, 20 types opens ReservationsActivity and 4 opens the list. With
     * no cached count, it first fetches the types.
     */
    fun getCommonSpace() {
        if (commonSpaces > 0) {
            if (commonSpaces > 15){
                val menuIntent = Intent(this, ReservationsActivity::class.java)
                menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                startActivity(menuIntent)
            }else{
                /* abrir list*/
                val menuIntent = Intent(this, ReservationListActivity::class.java)
                menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                menuIntent.putExtra("realEstateId", condoList.item!!.real_estate)
                menuIntent.putExtra("reservationTypeId", -1)
                menuIntent.putExtra("condo", condoList.item)
                startActivity(menuIntent)
            }
        } else {
            // A successful fetch stores the count and applies the same split, and a failed fetch
            // falls back to ReservationsActivity.
            Global.getReservationTypes(condoList.item!!.real_estate).addOnSuccessListener {documents ->
                commonSpaces = documents.size
                if (commonSpaces > 15){
                    val menuIntent = Intent(this, ReservationsActivity::class.java)
                    menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(menuIntent)
                }
                else{
                    /* abrir list*/
                    val menuIntent = Intent(this, ReservationListActivity::class.java)
                    menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    menuIntent.putExtra("realEstateId", condoList.item!!.real_estate)
                    menuIntent.putExtra("reservationTypeId", -1)
                    menuIntent.putExtra("condo", condoList.item)
                    // An exception while starting the list screen is logged, and nothing opens.
                    try {
                        startActivity(menuIntent)
                    } catch (e: Exception) {
                        Log.e("Reservación Error", e.localizedMessage)
                    }
                }
            }.addOnFailureListener {exception ->
                val menuIntent = Intent(this, ReservationsActivity::class.java)
                menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                startActivity(menuIntent)
            }
        }
    }

    private fun doNotifications() {
        val menuIntent = Intent(this, MessageActivity::class.java)
        menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(menuIntent)
    }

    private fun doAbout() {
        val menuIntent = Intent(this, AboutActivity::class.java)
        menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(menuIntent)
    }

    /**
     * Stops both listeners, stores the text NULL as the device token and saves the persistent
     * data, then deletes this device's token document, keyed by ANDROID_ID, under the profile.
     * Only when that delete succeeds are profileId cleared and the user signed out; the sign-out
     * reaches the auth listener, which opens the login. If the delete fails, the user stays signed
     * in. Global.profileId must be set, or the !! throws.
     */
    private fun logOut() {
        listenerMessage?.remove()
        listenerProfile?.remove()

        GB.getIns().deviceTokenID = "NULL"
        GB.getIns().savePersistentData(this)
        Global.savePersistentProfile(this)

        val android_id = Settings.Secure.getString(CondoApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)

        // Remove TOKEN and ProfileId
        db.collection(GB.getIns().PROFILE_COLLECTION).document(Global.profileId!!).collection(GB.getIns().PROFILE_TOKEN_COLLECTION).document(android_id)
                .delete()
                .addOnSuccessListener { // Profile successfully deleted!
                    Global.profileId = null
                    mAuth = FirebaseAuth.getInstance()
                    mAuth?.signOut()
                }

    }

    /**
     * Applies the language saved under default_language, or the device language when none is
     * saved, to the default Locale and the base resources, then recreates so the views reload with
     * it. It runs on a fresh start and after the login screen returns; any exception is shown to
     * the user and skips the recreate.
     */
    private fun setLanguage() {
        try {
            val pref = this.getSharedPreferences(GB.getIns().PREFS_NAME, Context.MODE_PRIVATE)
            val defLanguage = pref.getString("default_language", Locale.getDefault().language)
            Log.i("defLanguage", defLanguage!!)
            val defLocale = Locale(defLanguage)
            GB.getIns().defLocale = defLocale
            Locale.setDefault(defLocale)
            val configuration = Configuration()
            configuration.locale = defLocale
            baseContext.resources.updateConfiguration(configuration, baseContext.resources.displayMetrics)
            Log.i("recreate()", "recreate()")
            // recreate() leads to onSaveInstanceState, which passes freshStart to the new
            // instance; only an instance created without saved state writes true there, so later
            // recreates do not repeat the version check.
            recreate()
        } catch (ex: Exception) {
            AppHelper.notifyUser(this, ex.message)
        }
    }

    /**
     * When checkFirstRun reports a first run, the welcome screen shows; otherwise the login screen
     * opens. Both return through onActivityResult with their own request code, and the welcome
     * return calls doLogin again.
     */
    private fun doLogin() {
        if (checkFirstRun()) {
            showWelcomeIntent()
        } else {
            val loginIntent = Intent(this, LoginFirebaseActivity::class.java)
            loginIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivityForResult(loginIntent, LOGIN_CLOSED_REQUEST)
        }
    }

    private fun checkFirstRun(): Boolean {

        // Get saved version code
        val prefs = getSharedPreferences(GB.getIns().PREFS_NAME, Context.MODE_PRIVATE)
        // DOESNT_EXIST (-1) comes back only when no int is saved under PREF_VERSION_CODE_KEY; this
        // class only reads that key.
        val savedVersionCode = prefs.getInt(PREF_VERSION_CODE_KEY, DOESNT_EXIST)

        // No saved version code means a new install (or the user cleared the shared preferences)
        return savedVersionCode == DOESNT_EXIST
    }

    private fun showWelcomeIntent() {
        val loginIntent = Intent(this, WelcomeActivity::class.java)
        loginIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivityForResult(loginIntent, WELCOME_CLOSED_REQUEST)
    }

    /**
     * Skipped until a profile id is known. Registering again removes the previous registration
     * first, so only one badge listener is active.
     */
    private fun updateBadgeIcons() {
        if (Global.profileId.isNullOrEmpty()) return
        listenerMessage?.remove()

        // Listens to the profile's message subcollection filtered on status P. A snapshot with 3
        // matches sets the badge to 3 and shows it, and an empty result hides it. A listener error
        // leaves the badge as it was.
        listenerMessage = FirebaseFirestore.getInstance().collection(GB.getIns().PROFILE_COLLECTION).document(Global.profileId!!).collection(GB.getIns().PROFILE_MESSAGE_COLLECTION)
            .whereEqualTo("status", "P")
                .addSnapshotListener { snapshots, e ->
                if (e != null) return@addSnapshotListener
                if (!snapshots!!.isEmpty) {
                    mTotalNotifications.visibility = View.VISIBLE
                    mTotalNotifications.text = snapshots.size().toString()
                } else {
                    mTotalNotifications.visibility = View.GONE
                }
            }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The login screen returning, whatever its result, restarts the profile lookup for the
        // current user, if one signed in. With none, the recreated instance's auth listener opens
        // the login again.
        if (requestCode == LOGIN_CLOSED_REQUEST) {
            inLogin = false
            if (!inCheckUserProfile && mAuth?.currentUser != null) {
                updateBadgeIcons()
                inCheckUserProfile = true
                mAuth?.currentUser?.reload()
                checkUserProfile(mAuth?.currentUser!!.uid)
                activityStarted = false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                setLanguage()
            }
        }
        // The welcome screen returning clears the lookup flag and runs doLogin, which shows the
        // welcome screen again if checkFirstRun still finds no saved version code.
        if (requestCode == WELCOME_CLOSED_REQUEST) {
            inCheckUserProfile = false
            doLogin()
        }
        // Returning from settings recreates the screen so that changes made there take effect.
        if (requestCode == SETTINGS_ACTIVITY) {
            recreate()
        }

        // Every return hides the soft keyboard, and the result is forwarded to each attached
        // fragment.
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        for (fragment in supportFragmentManager.fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    // checkUserProfile
    private fun checkUserProfile(firebaseUserId: String) {
        // Finds the profile whose user_id equals the Firebase uid, reading from the server only,
        // so an offline device fails instead of using cache. No match shows a no-condos dialog. A
        // match stores the profile globally, shows the name and photo in the header, starts the
        // live profile listener and then registers this device's messaging token and language.
        db.collection(GB.getIns().PROFILE_COLLECTION).whereEqualTo("user_id", firebaseUserId)
                .get(Source.SERVER)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful && task != null) {
                        if (task.result!!.isEmpty) {
                            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
                            alertDialog
                                    .setTitle(getString(R.string.error_message_title))
                                    .setMessage(R.string.no_condos_found_message)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.close_label) { dialog, which ->
                                    }
                            alertDialog.show()
                        }
                        else {
                            val documentSnapshots = task.result!!.documents
                            // Only the first matching document is used if several share the uid,
                            // and its id becomes profileId.
                            val profile = documentSnapshots[0].toObject(Profile::class.java);
                            profile?.profileId = documentSnapshots[0].id
                            inCheckUserProfile = false
                            GB.getIns().userProfile = profile
                            GB.getIns().savePersistentData(this)
                            Global.savePersistentProfile(this)
                            Global.profileId = profile?.profileId
                            userNameId.text = profile?.name
                            val app_Photo = profile?.picture ?: ""
                            AppHelper.setRoundedImage(imgProfile, this, app_Photo)

                            // Runs after profileId is assigned above, because readProfileData
                            // listens on that document.
                            startMainProcess()
                            // Passes the current messaging token and ANDROID_ID to
                            // AppHelper.updateDeviceToken, then the saved or device language to
                            // updateDeviceLanguage.
                            FirebaseMessaging.getInstance().token.addOnSuccessListener { updatedDeviceToken ->
                                val android_id = Settings.Secure.getString(CondoApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                                AppHelper.updateDeviceToken(this@Main2Activity, Global.profileId, updatedDeviceToken, android_id)

                                val pref = this.getSharedPreferences(GB.getIns().PREFS_NAME, Context.MODE_PRIVATE)
                                val defLanguage = pref.getString("default_language", Locale.getDefault().language)
                                AppHelper.updateDeviceLanguage(Global.profileId, defLanguage)
                            }
                        }
                    }
                }.addOnFailureListener { exception ->
                    if (!Fn.isInternetAvailable(this)) {
                        // Failures split three ways: no connection shows the default no-internet
                        // dialog, a Firestore UNAVAILABLE code shows the slow-connection variant,
                        // and anything else goes to AppHelper.firebaseAuthException.
                        showNoInternetDialog()
                    } else {
                        // getCode() returns an enum, so its name is compared as text.
                        if (exception is FirebaseFirestoreException && exception.getCode().toString() == "UNAVAILABLE") {
                            showNoInternetDialog(R.string.comunication_error, R.string.comunication_error_message_speed_low)
                            Log.e("FirebaseError", exception.message.toString())
                        } else {
                            Log.e("FirebaseError", exception.message!!)
                            AppHelper.firebaseAuthException(this, exception)
                        }
                    }
                }
    }

    /**
     * Repeats the profile lookup for the signed-in user; with no current user, the !! throws.
     */
    public override fun retryError() {
        super.retryError()
        checkUserProfile(mAuth?.currentUser!!.uid)
    }

    // Processing Getting User Profile
    private fun startMainProcess() {
        // Global.profileId must be non-null here, or the !! throws.
        readProfileData(Global.profileId!!)
    }

    private fun readProfileData(id: String) {
        val docRef = db.collection(GB.getIns().PROFILE_COLLECTION).document(id)
        // The listener keeps the profile live, replacing any earlier one. Every change re-saves
        // the persistent data and refreshes the header name, the photo, the admin logo and the
        // badge.
        listenerProfile?.remove()
        listenerProfile = docRef.addSnapshotListener { documentSnapshot, e ->
            if (e != null) {
                AppHelper.notifyUser(this, e.message)
                return@addSnapshotListener
            }
            // A missing document changes nothing; a present one becomes the stored profile and
            // sets profileId.
            if (documentSnapshot != null && documentSnapshot.exists()) {
                Global.profileId = documentSnapshot.id
                val profile = documentSnapshot.toObject(Profile::class.java);
                profile?.profileId = documentSnapshot.id
                    GB.getIns().userProfile = profile
                    GB.getIns().savePersistentData(this)
                    Global.savePersistentProfile(this)
                    setAdminImage()
                    userNameId.text = profile?.name
                    val app_Photo = profile?.picture ?: ""
                    AppHelper.setRoundedImage(imgProfile, this, app_Photo)
                    // initActivity and the keyboard setting run once per lookup; later snapshots
                    // only refresh the data and header.
                    if (!activityStarted) {
                        initActivity()
                        activityStarted = true
                        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                    }
                    // Registering the badge here covers the first snapshot, where profileId may
                    // have just been set and an earlier updateBadgeIcons call returned early.
                    updateBadgeIcons()
            }
        }
    }

    /**
     * Queries RealEstates whose Id is in the profile's real_estates list and loads the first
     * non-empty admin_picture into the LogoCompany view with Picasso, stopping at that one. A null
     * or empty list skips the query, and a failed query leaves the logo as it was.
     */
    private fun setAdminImage() {
        if (GB.getIns().userProfile?.real_estates != null) {
            if (GB.getIns().userProfile?.real_estates!!.size > 0) {
                db.collection("RealEstates")
                        .whereIn("Id", GB.getIns().userProfile?.real_estates!!.toList())
                        .get()
                        .addOnSuccessListener {  snapshots ->
                            val docs = snapshots.documents
                            if (docs.size > 0) {
                                for (doc in snapshots.documents) {
                                    val realEstate = doc.toObject(RealEstate::class.java)
                                    if (realEstate?.admin_picture != null && realEstate?.admin_picture!!.isNotEmpty()) {
                                        Picasso.get().load(realEstate?.admin_picture).into(findViewById<ImageView>(R.id.LogoCompany))
                                        break
                                    }
                                }
                            }
                        }
                        .addOnFailureListener { exception ->

                        }
            }
        }
    }

    /**
     * Each send uses a fresh unique id and clears sendedEmergency, so each confirmation creates
     * one Emergency document. The condo id, real estate name, and the profile's email, name and
     * id must all be non-null, or the !! assertions throw. The header is hidden whether the write
     * succeeds or fails.
     */
    fun sendEmergency(condo: Condo ) {
        // The flag is consumed here, so a second call after the same confirmation writes nothing.
        if (sendedEmergency) {
            sendedEmergency = false
            val emergency = Emergency()
            val uuid: String = AppHelper.getUniqueId()
            emergency.id = uuid
            emergency.condoId = condo.condoId!!
            emergency.condoName = condo.number_id
            emergency.realEstate = condo.real_estate
            emergency.realEstateName = condo.real_estate_name!!
            emergency.realEstateThumbnail = condo.real_estate_thumbnail
            emergency.profileEmail = GB.getIns().userProfile?.email!!
            emergency.profileName = GB.getIns().userProfile?.name!!
            emergency.profileId = GB.getIns().userProfile?.profileId!!

            // The document id equals emergency.id, so each unique id maps to exactly one document.
            db.collection("Emergency").document(uuid).set(emergency)
                    .addOnSuccessListener {
                        mHeader.visibility = View.GONE
                        Log.i("Emergency", "Ok")
                    }
                    .addOnFailureListener { exception ->
                        mHeader.visibility = View.GONE
                        Log.i("Emergency Error", exception.localizedMessage)
                    }
        }
    }

    /**
     * Loads the user's condos on an emergency tap when none are cached. A failure is shown to the
     * user, and an empty list shows the no-condos dialog. Otherwise the first condo fills the
     * picker field and the list is cached. With several condos, condo becomes the one whose
     * condoId equals the profile's condoResiding, or the first if none matches: for [A, B] with
     * condoResiding equal to B's id, B is chosen. With one, the header is hidden. Either way
     * sendEmergency runs, and it writes only if the user already confirmed.
     */
    private fun getCondos() {
        Log.i("getCondos", "Init")
        Global.getCondoList(this).addOnCompleteListener {
            Log.i("getCondos", "onComplete")
            if (!it.isSuccessful) {
                AppHelper.notifyUser(this, it.exception?.localizedMessage)
                return@addOnCompleteListener
            }

            if (it.result!!.isEmpty()) {
                val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
                alertDialog
                        .setTitle(getString(R.string.error_message_title))
                        .setMessage(R.string.no_condos_found_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.close_label) { dialog, which ->
                        }
                alertDialog.show()
            } else {
                condo = it.result!![0]
                condoList.item = condo!!
                condoList.setText("${condo!!.description} - ${condo!!.real_estate_name}")
                condos = it.result!!.toMutableList()
                if (condos.size > 1) {
                        condo = condos.find {
                            // userProfile must already be loaded here, or the !! throws.
                            it.condoId == GB.getIns().userProfile!!.condoResiding
                        } //Filtrar el residente
                    if (condo == null) condo = condos[0]
                    sendEmergency(condo!!)
                } else {
                    mHeader.visibility = View.GONE
                    if (condo != null) sendEmergency(condo!!)
                }
           }
        }
    }

    /**
     * Same load as getCondos, used for reservations: it fills the picker field and the cache, then
     * continues to getCommonSpace instead of sending an emergency.
     */
    private fun getCondosReservations() {
        Log.i("getCondos", "Init")
        Global.getCondoList(this).addOnCompleteListener {
            Log.i("getCondos", "onComplete")
            if (!it.isSuccessful) {
                AppHelper.notifyUser(this, it.exception?.localizedMessage)
                return@addOnCompleteListener
            }

            if (it.result!!.isEmpty()) {
                val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
                alertDialog
                        .setTitle(getString(R.string.error_message_title))
                        .setMessage(R.string.no_condos_found_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.close_label) { dialog, which ->
                        }
                alertDialog.show()
            } else {
                condo = it.result!![0]
                condoList.item = condo!!
                condoList.setText("${condo!!.description} - ${condo!!.real_estate_name}")

                condos = it.result!!.toMutableList()
                getCommonSpace()
           }
        }
    }

    /**
     * Loads the cached condos into the picker with the edit-condo title. Picking one shows it in
     * the field and calls sendEmergency for it, which writes only while the confirmation flag is
     * still set; a reset clears the field and its item.
     */
    fun showPicker(condos: List<Condo>) {
        val mCondoList: MutableList<Condo> = condos.toMutableList()

        val title = resources.getString(R.string.activity_edit_condo_title)
        condoList.with(mCondoList, title,2)
        condoList.setOnItemSelectedListener(object : PickerEditText.OnItemSelectedListener<Condo> {
            override fun onItemSelectedListener(item: Condo) {
                condoList.item = item
                condoList.setText("${item.description} - ${item.real_estate_name}")
                sendEmergency(item)
            }

            override fun onResetListener() {
                condoList.text = null
                condoList.item = null
            }
        })
    }

    private fun setUpNavigationView() {
        // The tap starts a condo load if none is cached and opens a non-cancelable confirmation,
        // and whichever finishes later performs the send. If the load finishes first, it finds the
        // flag false and does nothing, and the confirmation then sends for the loaded condo. If
        // the confirmation comes first, it finds condo null, and the load sends once it arrives.
        findViewById<TextView>(R.id.emergency_id).setOnClickListener{ view ->

            // Each tap needs its own answer before the condo read below may send anything.
            sendedEmergency = false
            if (condos.size <= 0) getCondos()
            // Local to this tap; either button sets it, so the countdown's finish does nothing
            // once the dialog is answered.
            var hasCancel: Boolean = false
            val builder = AlertDialog.Builder(this)
            builder
                    .setTitle(getString(R.string.emergency_label))
                    .setMessage(R.string.emergency_label_desc)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok) { dialog, which ->
                            sendedEmergency = true
                            hasCancel = true
                            // With a known condo, the alert goes out now; with several cached and
                            // none chosen, the picker opens; with exactly one cached, it is only
                            // stored as condo.
                            if (condo != null) {
                                sendEmergency(condo!!)
                            } else {
                                if (condos.size > 1) {
                                    showPicker(condos)
                                } else if(condos.size > 0) {
                                    condo = condos[0]
                                }
                            }
                        }

                    .setNegativeButton(R.string.cancel_label) { dialog, which ->
                        hasCancel = true
                    }
            val dialog = builder.create()
            // Sends the emergency automatically when the countdown ends unless the dialog was answered
            object : CountDownTimer(6000, 1000) {

                // Called about once a second with the time left; the message shows whole seconds,
                // so 4300 ms remaining shows 4.
                override fun onTick(millisUntilFinished: Long) {
                    dialog.setMessage(getString(R.string.emergency_label_desc)+" "+(millisUntilFinished / 1000))
                }

                override fun onFinish() {
                    // hasCancel is checked here because the timer is never cancelled and still
                    // finishes after the dialog is answered.
                    if (!hasCancel) {
                        dialog.dismiss()
                        sendedEmergency = true
                        if (condo != null) {
                            sendEmergency(condo!!)
                        } else {
                            if (condos.size > 1) {
                                showPicker(condos)
                            } else if(condos.size > 0) {
                               condo = condos[0]
                            }
                        }
                    }
                    }

                }.start()
                dialog.show()
            drawer!!.closeDrawers() //Closing drawer on item click
        }

        // Items with their own branch close the drawer and return true at once. The privacy-policy
        // item and unknown ids fall through to the end, which leaves the item checked and closes
        // the drawer.
        navigationView!!.setNavigationItemSelectedListener { menuItem ->
            //Check to see which item was being clicked and perform appropriate action
            when (menuItem.itemId) {
                R.id.home_id -> {
                    drawer!!.closeDrawers()
                    return@setNavigationItemSelectedListener true
                }
                R.id.exit_id -> {
                    logOut()
                    drawer!!.closeDrawers()
                    return@setNavigationItemSelectedListener true
                }
                R.id.help_id -> {
                    doHelp()
                    drawer!!.closeDrawers()
                    return@setNavigationItemSelectedListener true
                }
                R.id.privacy_policy_id -> doPrivacyPolicy()
                R.id.contacts_id -> {
                    doContact()
                    drawer!!.closeDrawers()
                    return@setNavigationItemSelectedListener true
                }
                R.id.notifications_id -> {
                    doNotifications()
                    drawer!!.closeDrawers()
                    return@setNavigationItemSelectedListener true
                }
                R.id.about_id -> {
                    doAbout()
                    drawer!!.closeDrawers()
                    return@setNavigationItemSelectedListener true
                }
                R.id.security_id -> {
                    doSecurity()
                    drawer!!.closeDrawers()
                    return@setNavigationItemSelectedListener true
                }
                R.id.application_settings_id -> {
                    doAccountConf()
                    drawer!!.closeDrawers()
                    return@setNavigationItemSelectedListener true
                }
                R.id.settings_id -> {
                    // Opened for a result so that its return recreates this screen.
                    startActivityForResult(Intent(this, SettingsActivity::class.java), SETTINGS_ACTIVITY)
                    drawer!!.closeDrawers()
                    return@setNavigationItemSelectedListener true
                }

                else -> {
                }
            }

            menuItem.isChecked = !menuItem.isChecked
            menuItem.isChecked = true
            drawer!!.closeDrawers()
            true
        }

        // Both overrides only call super; the toggle links the toolbar's drawer icon to the
        // drawer.
        val actionBarDrawerToggle = object : ActionBarDrawerToggle(this@Main2Activity, drawer, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
            }
        }

        //Setting the actionbarToggle to drawer layout
        drawer!!.addDrawerListener(actionBarDrawerToggle)
        //calling sync state is necessary or else your hamburger icon wont show up
        actionBarDrawerToggle.syncState()
    }

    /**
     * One third of the screen width in pixels minus 40; a 1080-pixel-wide screen gives 320.
     */
    private fun getIconSize(): Int {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return (displayMetrics.widthPixels / 3) - 40
    }

    /**
     * Gives each of the nine menu icons that minimum width and height, attaches the screen it
     * opens, then shows the menu container. Reservations goes through doReservations and its condo
     * lookup rather than opening a screen directly.
     */
    private fun configureMenu() {
        // Menu Icon size
        val iconSize = getIconSize()

        (findViewById<View>(R.id.menuAccountsId) as ImageView).minimumWidth = iconSize
        (findViewById<View>(R.id.menuAccountsId) as ImageView).minimumHeight = iconSize
        (findViewById<View>(R.id.menuIncidentesId) as ImageView).minimumWidth = iconSize
        (findViewById<View>(R.id.menuIncidentesId) as ImageView).minimumHeight = iconSize
        (findViewById<View>(R.id.menuNewsId) as ImageView).minimumWidth = iconSize
        (findViewById<View>(R.id.menuNewsId) as ImageView).minimumHeight = iconSize
        (findViewById<View>(R.id.menuPoliticsId) as ImageView).minimumWidth = iconSize
        (findViewById<View>(R.id.menuPoliticsId) as ImageView).minimumHeight = iconSize
        (findViewById<View>(R.id.menuContactsId) as ImageView).minimumWidth = iconSize
        (findViewById<View>(R.id.menuContactsId) as ImageView).minimumHeight = iconSize
        (findViewById<View>(R.id.menuReservationsId) as ImageView).minimumWidth = iconSize
        (findViewById<View>(R.id.menuReservationsId) as ImageView).minimumHeight = iconSize
        (findViewById<View>(R.id.menuServicesId) as ImageView).minimumWidth = iconSize
        (findViewById<View>(R.id.menuServicesId) as ImageView).minimumHeight = iconSize
        (findViewById<View>(R.id.menuSecurityId) as ImageView).minimumWidth = iconSize
        (findViewById<View>(R.id.menuSecurityId) as ImageView).minimumHeight = iconSize
        (findViewById<View>(R.id.menuNotificationsId) as ImageView).minimumWidth = iconSize
        (findViewById<View>(R.id.menuNotificationsId) as ImageView).minimumHeight = iconSize

        (findViewById<View>(R.id.menuIncidentesId) as ImageView).setOnClickListener({ doIncidents() })
        (findViewById<View>(R.id.menuNewsId) as ImageView).setOnClickListener({ doNews() })
        (findViewById<View>(R.id.menuContactsId) as ImageView).setOnClickListener({ doContact() })
        (findViewById<View>(R.id.menuSecurityId) as ImageView).setOnClickListener({ doSecurity() })
        (findViewById<View>(R.id.menuPoliticsId) as ImageView).setOnClickListener({ doPolitics() })
        (findViewById<View>(R.id.menuAccountsId) as ImageView).setOnClickListener({ doAccounts() })
        (findViewById<View>(R.id.menuServicesId) as ImageView).setOnClickListener({ doServices() })
        (findViewById<View>(R.id.menuReservationsId) as ImageView).setOnClickListener({ doReservations() })
        (findViewById<View>(R.id.menuNotificationsId) as ImageView).setOnClickListener({ doNotifications() })

        mMenuId.visibility = View.VISIBLE

    }


    /**
     * Passes Global.profileId, which is null until a profile has been found.
     */
    private fun EditProfile() {
        val intent = Intent(this, ProfileActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        intent.putExtra("profile_id", Global.profileId)
        startActivity(intent)
    }


    private fun initActivity() {

    }



    /**
     * Adapter that renders MenuOptions rows from the menu_row layout. A recycled row reuses the
     * ViewHolder kept in its tag, so the three child views are looked up only when a row is first
     * inflated.
     */
    internal class MenuAdapter(context: Context, textViewResourceId: Int, items: ArrayList<MenuOptions>) : ArrayAdapter<MenuOptions>(context, textViewResourceId, items) {

        private class ViewHolder {
            var mIcon: ImageView? = null
            var mTitle: TextView? = null
            var mDesc: TextView? = null
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder

            if (convertView == null) {
                val layoutInflater = LayoutInflater.from(context)
                view = layoutInflater.inflate(R.layout.menu_row, parent, false)
                holder = ViewHolder()
                holder.mIcon = view.findViewById<View>(R.id.icon_id) as ImageView
                holder.mTitle = view.findViewById(R.id.title_id) as TextView
                holder.mDesc = view.findViewById(R.id.desc_id) as TextView
                view.tag = holder
            } else {
                view = convertView
                // Get the ViewHolder back to get fast access to the TextView.
                holder = convertView.tag as ViewHolder
            }

            val item = getItem(position)

            // A null item leaves a recycled row showing its previous content.
            if (item != null) { // Parse the data from each object and set it.
                holder.mIcon!!.setImageResource(item.iconResource)
                holder.mTitle!!.text = item.title
                holder.mDesc!!.text = item.description
            }
            return view
        }

    }

    /**
     * The three request codes only need to differ so that onActivityResult can tell the login,
     * welcome and settings returns apart. RECREAR is the bundle key for the version-check flag,
     * and the two addresses are opened by doHelp and doPrivacyPolicy.
     */
    companion object {
        const val PREF_VERSION_CODE_KEY = "app_condo_version_code"
        private const val LOGIN_CLOSED_REQUEST = 256
        private const val WELCOME_CLOSED_REQUEST = 387
        private const val DOESNT_EXIST = -1
        private const val RECREAR = "recrear"
        private const val SETTINGS_ACTIVITY = 999
        private const val HELP_URL = "https://www.residence-portal.example/incidentes/"
        private const val PRIVACY_POLICY_URL = "https://www.residence-portal.example/privacy-notice/"
    }
}
