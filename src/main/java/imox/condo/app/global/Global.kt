/*
 * Holds app-wide Firestore collection names, shared mutable state and helper routines in one
 * companion object. The signed-in profile id is loaded lazily from private shared preferences and
 * written back by savePersistentProfile, while the profile object itself is stored on GB.getIns().
 * Query helpers read Firestore and turn the snapshots into entity lists, returning a Tasks object
 * completed through a TaskCompletionSource. The remaining helpers strip accents, mask strings, and
 * start dial, email, browser and PDF activities.
 */
package imox.condo.app.global

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.gson.Gson
import imox.condo.app.entity.Admin
import imox.condo.app.entity.Condo
import imox.condo.app.entity.Profile
import imox.condo.app.entity.RealEstate
import imox.condo.app.entity.Reservation
import imox.condo.app.entity.Users
import imox.condo.app.helper.AppHelper
import imox.condo.app.helper.Fn
import imox.condo.app.other.CondoApp
import imox.condo.app.other.PdpViewerActivity
import java.text.Normalizer

class Global {

    companion object {

        /**
         * Top-level and nested Firestore collection names used by the query helpers below and by
         * other screens; a changed value points reads and writes at a different collection.
         */
        const val INCIDENT_TYPE_COLLECTION: String = "IncidentType"
        const val EMERGENCY_COLLECTION: String = "Emergency"
        const val TO_PAY_COLLECTION: String = "toPay"
        const val INCIDENTS_COLLECTION: String = "Incidents"
        const val INCIDENT_COMMENTS_COLLECTION: String = "comments"
        const val NOTIFICATIONS_COLLECTION: String = "Notifications"

        const val ACCESS_COLLECTION : String = "Access"
        const val PAYMENT_PROOF_COLLECTION : String = "PaymentProof"
        const val RESERVATIONS_COLLECTION : String = "Reservations"
        const val TICKET_COLLECTION : String = "Tickets"
        const val REQUEST_ACCOUNT_STATEMENT_COLLECTION : String = "RequestAccountStatement"
        const val REQUEST_PROOF_UP_TO_DATE_COLLECTION : String = "RequestProofUpToDate"
        const val WATER_READING_CONTROL_COLLECTION = "waterReadingControl"

        const val CONDOS_COLLECTION: String = "Condos"


        /**
         * Subcollection and field names under profiles and real estates;
         * REAL_ESTATE_PROFILE_COLLECTION and REAL_ESTATE_ADMIN_COLLECTION are used by getUserList
         * as array fields holding real-estate ids, not as collections.
         */
        const val PROFILE_COLLECTION: String = "profiles"
        const val PROFILE_CONDOS_COLLECTION: String = "Condos"
        const val CREDIT_CARD_COLLECTION: String = "creditCard"
        const val PROFILE_SECURITY_COLLECTION: String = "security"
        const val REAL_ESTATE_COLLECTION: String = "RealEstates"
        const val REAL_ESTATE_NEWS_COLLECTION: String = "News"
        const val REAL_ESTATE_PROFILE_COLLECTION: String = "real_estates"
        const val REAL_ESTATE_ADMIN_COLLECTION: String = "real_estates_admin"
        const val REAL_ESTATE_ACCOUNTS_COLLECTION: String = "Accounts"
        const val REAL_ESTATE_SERVICES_COLLECTION: String = "Services"
        const val REAL_ESTATE_COMMON_SPACE_COLLECTION: String = "CommonSpaces"
        const val REAL_ESTATE_COMMON_SPACE_EVENT_COLLECTION: String = "Events"
        const val REAL_ESTATE_SECURITY_COLLECTION: String = "real_estate"
        const val REAL_ESTATE_DOCS_COLLECTION: String = "Documents"

        const val VERSION_COLLECTION: String = "version"
        const val VERSION_ID: String = "4PsBAWDKHX7pEp9B8LqJ"
        const val URL_TIENDA: String = "https://play.google.com/store/apps/details?id=imox.condo.app"

        /**
         * Reading this before something assigns it throws UninitializedPropertyAccessException,
         * because lateinit has no default value.
         */
        lateinit var URI: Uri
        @JvmField val MODE_INSERT = 1
        @JvmField val MODE_EDIT = 2
        @JvmField val IMAGE_REQUEST = 200


        /**
         * Preferences key under which savePersistentProfile stores the bare profile id and from
         * which getPersistentProfile reads it back.
         */
        const val CURRENT_PROFILE: String = "user_profile"

        /**
         * Process-wide mutable state shared between screens, kept only in memory; parent_id is
         * overwritten on every successful getReservationTypes lookup, with "" when the estate is
         * not a child.
         */
        var commonAreaAutoAuthorization: Boolean =  false
        var common_space_selected : Reservation? = null
        var special_opening_time : String? = ""
        var special_closing_time : String? = ""
        var special_reservationLimit : Int? = 1
        var parent_id = ""

        /**
         * Backing field for profileId; savePersistentProfile reads it directly, so saving does not
         * trigger the lazy load.
         */
        private var _profileId: String? = null
        var profileId: String?
            get() {
                // A null or empty id triggers a load from preferences on each access; if nothing
                // was stored, the load returns "" and the next read tries again.
                if( _profileId.isNullOrEmpty()) {
                    // The load also fills userProfile and _profileId as side effects, but this
                    // assignment then replaces _profileId with the separately stored
                    // CURRENT_PROFILE value, or null if reading preferences threw.
                    _profileId = getPersistentProfile(CondoApp.getContext())
                }
                return _profileId
            }
            set(value) {
                _profileId = value
            }


        const val INCIDENT_IMAGES_PATH = "incident_images"
        const val COMMENT_IMAGE_PATH = "comment_images"
        const val PAYMENT_PROOF_IMAGE_PATH = "payment_proof_images"

        /**
         * Forwards reads and writes to the userProfile on GB.getIns(), so this class keeps no copy
         * of its own.
         */
        public var userProfile: Profile?
            get() = GB.getIns().userProfile
            set(v) { GB.getIns().userProfile = v }

        //Tools
        fun cleanString(texto : String): String {

            // NFD splits each accented letter into a base letter plus combining marks, and the
            // regex then deletes those marks, so "canción" becomes "cancion".
            var text: String = texto
            text = Normalizer.normalize(text, Normalizer.Form.NFD)
            text = text.replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")

            return text
        }

        fun savePersistentProfile( ctx: Context) {
            try {
                var prefs = ctx.getSharedPreferences(GB.getIns().PREFS_NAME, Context.MODE_PRIVATE)
                val gson = Gson()

                // The id is written only when non-empty, so a cleared id leaves the previously
                // stored one in place.
                if (_profileId.isNullOrEmpty() == false) prefs.edit().putString(CURRENT_PROFILE, _profileId).apply()

                // The profile is stored as Gson JSON; a null profile removes the key instead, so
                // getPersistentProfile will not restore a stale profile.
                if (userProfile != null) {
                    val json = gson.toJson(userProfile)
                    prefs.edit().putString(GB.getIns().PREF_USERPROFILE, json).apply()
                } else prefs.edit().remove(GB.getIns().PREF_USERPROFILE).apply()

            } catch (ex: Exception) {
                // Any preferences or serialization error is shown to the user instead of being
                // thrown to the caller.
                AppHelper.notifyUser(ctx, ex.message)
            }
        }

        private fun getPersistentProfile(ctx: Context): String? {
            try {
                var prefs = ctx.getSharedPreferences(GB.getIns().PREFS_NAME, Context.MODE_PRIVATE)
                val gson = Gson()
                // A missing key yields "", which TextUtils.isEmpty treats as nothing to restore.
                val json = prefs.getString(GB.getIns().PREF_USERPROFILE, "")
                if (TextUtils.isEmpty(json) == false) {
                    userProfile = gson.fromJson(json, Profile::class.java)
                    if (userProfile != null) {
                        _profileId = userProfile!!.profileId
                    }
                }

                // The returned id comes from the CURRENT_PROFILE key, not from the restored
                // profile JSON, and is "" when that key was never written.
                return prefs.getString(CURRENT_PROFILE, "")

            } catch (ex: Exception) {
                AppHelper.notifyUser(ctx, ex.message!!)
            }

            return null
        }

        /**
         * Keeps the last four characters and turns every earlier one into '*', adding a space
         * after every 4th masked character, or every 5th when the input is exactly 15 long. A
         * 16-character input gives "**** **** **** " followed by its last four; a 15-character one
         * gives "***** ***** *" followed by its last four.
         */
        fun ofuscar(data:String): String {

            var ofuscado: String = ""
            var k : Int = 1

            for (car: Char in data) {

                // Inputs shorter than four characters are masked completely; an input of exactly
                // four is returned unchanged, since k is always greater than zero.
                if (data.length >= 4) {
                    if (k > (data.length - 4))
                        ofuscado += car
                    else {
                        var tam = if (data.length == 15) 5 else 4
                        ofuscado += "*"
                        if (k % tam == 0)
                            ofuscado += " "
                    }
                } else
                    ofuscado += "*"
                k++
            }

            return ofuscado
        }

        /**
         * Lists the Condos subcollection under the current profile, with each Condo taking its
         * document id as condoId; profileId!! throws at once if no id can be loaded.
         */
        fun getCondoList(context: Context): Task<List<Condo>> {

            val tcs = TaskCompletionSource<List<Condo>>()
            val condos : MutableList<Condo>  = ArrayList()

            FirebaseFirestore.getInstance().collection(PROFILE_COLLECTION).document(profileId!!).collection(PROFILE_CONDOS_COLLECTION)
                    .get()
                    .addOnCompleteListener({ task ->
                        if (task.isSuccessful) {

                            val result = task.getResult()
                            val condo_list = result!!.documents

                            // A successful query with no documents still completes the task, with
                            // an empty list.
                            if (condo_list != null && condo_list.size > 0) {

                                for (condo in condo_list) {
                                    val condo_inf = condo.toObject(Condo::class.java)!!

                                    condo_inf.condoId = condo.id
                                    condos.add(condo_inf)
                                }
                            }
                            tcs.setResult(condos)
                        }
                    })
                    .addOnFailureListener {
                        // The failure is passed to the returned task only when the device reports
                        // a connection; otherwise a no-connection dialog is shown and no exception
                        // is set here.
                        if (!Fn.isInternetAvailable(context))
                            Fn.showNoIntrnetDialog(context)
                        else
                            tcs.setException(it)
                    }

            return tcs.getTask()
        }

        /**
         * Collects the distinct integer "type" values of the common spaces of a real estate and,
         * when the estate is a child, of its parent as well. The order of the result depends on
         * which query answers first; parent types [1,2] and own types [2,3] give [1,2,3] or
         * [2,3,1].
         */
        fun getReservationTypes(real_estate: String): Task<List<Int>> {

            val tcs = TaskCompletionSource<List<Int>>()
            val res_types : MutableList<Int> = ArrayList()

            val db = FirebaseFirestore.getInstance()
            db.collection(REAL_ESTATE_COLLECTION).document(real_estate)
                    .get()
                    .addOnSuccessListener { document ->

                        val estate = document.toObject(RealEstate::class.java)!!
                        // Completion flags shared by the parent and own-space callbacks; whichever
                        // callback finishes last, seeing both flags set, completes the task.
                        var parent_done = false
                        var child_done = false

                        // Revisa si pertenece a un condominio
                        if (estate.child!!) {
                            // Guarda el id del condominio padre
                            parent_id = estate.parent_id!!

                            // Revisa los espacios comunes del condominio padre
                            db.collection(REAL_ESTATE_COLLECTION).document(estate.parent_id!!).collection(REAL_ESTATE_COMMON_SPACE_COLLECTION)
                                    .get()
                                    .addOnSuccessListener({ query_snapshot ->
                                        for (document in query_snapshot) {
                                            // The field is read as Any and converted through its
                                            // string form, so a stored 2 or "2" both become the
                                            // Int 2.
                                            val type = "${document.get("type")}".toInt()
                                            // indexOf keeps the list free of duplicates when
                                            // parent and child spaces share a type.
                                            if (res_types.indexOf(type)<0){
                                                res_types.add(type)
                                            }
                                        }
                                        parent_done = true
                                        if ( parent_done && child_done ) {
                                            tcs.setResult(res_types)
                                        }
                                    })
                                    .addOnFailureListener { tcs.trySetException(it) }
                        }else{
                            // With no parent to query, its half is marked done at once; the check
                            // here cannot pass yet because the own-space query below has not run.
                            parent_id = ""
                            parent_done = true
                            if ( parent_done && child_done ) {
                                tcs.setResult(res_types)
                            }
                        }

                        // Own common spaces are queried in both branches, in parallel with any
                        // parent query.
                        db.collection(REAL_ESTATE_COLLECTION).document(real_estate).collection(REAL_ESTATE_COMMON_SPACE_COLLECTION)
                                .get()
                                .addOnSuccessListener({ query_snapshot ->
                                    for (document in query_snapshot) {
                                        val type = "${document.get("type")}".toInt()
                                        if (res_types.indexOf(type)<0){
                                            res_types.add(type)
                                        }
                                    }
                                    child_done = true

                                    if ( parent_done && child_done ) {
                                        tcs.setResult(res_types)
                                    }
                                })
                                .addOnFailureListener { tcs.trySetException(it) }

                    }
                    .addOnFailureListener { tcs.trySetException(it) }

            return tcs.getTask()
        }

        /**
         * Lists the users attached to a real estate, mapping admins or profiles to Users with role
         * and type both set to the requested type and a missing picture set to "".
         */
        fun getUserList(context: Context, type: String, real_estate: String): Task<List<Users>> {

            val tcs = TaskCompletionSource<List<Users>>()
            val users : MutableList<Users> = ArrayList()

            // Admins live in the collection named by GB.getIns().ADMIN_COLLECTION; every other
            // type, including security, is read from profiles.
            val collection_type = if (type == Users.getADMIN()) GB.getIns().ADMIN_COLLECTION else PROFILE_COLLECTION
            // Selects the field that links a user to an estate: real_estates_admin for admins,
            // real_estate for security and real_estates for the rest.
            val real_estate_container_doc = if (type == Users.getADMIN()) REAL_ESTATE_ADMIN_COLLECTION else if (type == Users.getSECURITY()) "real_estate" else REAL_ESTATE_PROFILE_COLLECTION


            // The admin and profile link fields hold arrays of estate ids, so array membership is
            // tested; the security branch below compares a single value with whereEqualTo.
            if (type != Users.getSECURITY()) {
                FirebaseFirestore.getInstance().collection(collection_type)
                        .whereArrayContains(real_estate_container_doc, real_estate)
                        .get(Source.SERVER).addOnCompleteListener({ task ->
                            if (task.isSuccessful) {

                                val result = task.getResult()
                                val user_list = result!!.documents

                                if (user_list != null && user_list.size > 0) {

                                    for (user in user_list) {
                                        if (type == Users.getADMIN()){
                                            // An admin document that fails to map, for example
                                            // with a null email or name hitting !!, is logged and
                                            // skipped so the rest of the list still loads.
                                            try {
                                                val user_admin = user.toObject(Admin::class.java)!!
                                                user_admin.adminId = user.id

                                                var _user = Users()
                                                _user.email = user_admin.email!!
                                                _user.id = user_admin.adminId!!
                                                _user.name = user_admin.name!!
                                                _user.picture = if (user_admin.picture.isNullOrEmpty()) "" else user_admin.picture!!
                                                _user.role = type
                                                _user.type = type

                                                users.add(_user)
                                            }catch (ex: Exception) {
                                                Log.i("User Admin", ex.toString())
                                            }
                                        } else{
                                            // Unlike the admin branch, a profile missing email or
                                            // name throws here and the task is not completed with
                                            // a result.
                                            val user_prof = user.toObject(Profile::class.java)!!
                                            user_prof.profileId = user.id

                                            var _user = Users()
                                            _user.email = user_prof.email!!
                                            _user.id = user_prof.profileId!!
                                            _user.name = user_prof.name!!
                                            _user.picture = if (user_prof.picture.isNullOrEmpty()) "" else user_prof.picture!!
                                            _user.role = type
                                            _user.type = type

                                            users.add(_user)
                                        }

                                    }

                                }
                                tcs.setResult(users)
                            }
                        }).addOnFailureListener {
                            // As in getCondoList, the exception reaches the task only when a
                            // connection is reported; otherwise only the dialog is shown.
                            if (!Fn.isInternetAvailable(context))
                                Fn.showNoIntrnetDialog(context)
                            else
                                tcs.setException(it)
                        }
            } else {
                // Security users are profiles whose real_estate field equals the given estate id.
                FirebaseFirestore.getInstance().collection(collection_type)
                        .whereEqualTo(real_estate_container_doc, real_estate)
                        .get(Source.SERVER).addOnCompleteListener({ task ->
                            if (task.isSuccessful) {

                                val result = task.getResult()
                                val user_list = result!!.documents

                                if (user_list != null && user_list.size > 0) {

                                    for (user in user_list) {
                                        val user_profile = user.toObject(Profile::class.java)!!
                                        user_profile.profileId = user.id

                                        var _user = Users()
                                        _user.email = user_profile.email!!
                                        _user.id = user_profile.profileId!!
                                        _user.name = user_profile.name!!
                                        _user.picture = if (user_profile.picture.isNullOrEmpty()) "" else user_profile.picture!!
                                        _user.role = type
                                        _user.type = type

                                        users.add(_user)
                                    }
                                }
                                tcs.setResult(users)
                            }
                        }).addOnFailureListener {
                            if (!Fn.isInternetAvailable(context))
                                Fn.showNoIntrnetDialog(context)
                            else
                                tcs.setException(it)
                        }
            }

            return tcs.getTask()
        }

        fun OpenCall( ctx: Context, number: String ) {
            if ( number.isEmpty() ) return
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed; "+" is always prefixed, so the number is expected without one.
            ctx.startActivity( Intent(Intent.ACTION_DIAL, Uri.parse("tel:+" + number )))
        }

        fun OpenEmail( ctx: Context, email: String) {
            if (TextUtils.isEmpty(email)) return
            // SENDTO with a mailto URI limits the chooser to apps that handle email, with the
            // address prefilled.
            ctx.startActivity(
                    Intent.createChooser(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)), "Send email..."))
        }

        fun OpenWebsite(ctx: Context, url: String) {
            // Empty input returns without starting anything; other text is parsed as given, with
            // no scheme added.
            if (url.isEmpty() ) return
            ctx.startActivity(Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            })
        }

        @JvmStatic
        fun openPDF(ctx: Context, fileName: String) {

            var intent = Intent(ctx, PdpViewerActivity::class.java)
            intent.putExtra("title", fileName)
            ctx.startActivity(intent)

        }
    }
}
