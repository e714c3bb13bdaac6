/*
 * Shows the app's about screen with its name and version, and ties a button to a Firestore
 * reservation report written to the log. onCreate sets up the toolbar with an up arrow, fills the
 * version text through getVersion, and attaches doEvents to the generateId button. doEvents chains
 * three levels of asynchronous reads: common spaces, then each space's events, then each event
 * owner's profile. It logs one row per reservation once its profile read succeeds. doGenerate
 * writes a fixed set of sample records under two newly generated real estate keys, then links two
 * of its condos to the current profile.
 */
package imox.condo.app.other

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.firebase.firestore.FirebaseFirestore
import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.CommonSpace
import imox.condo.app.entity.Condo
import imox.condo.app.entity.Document
import imox.condo.app.entity.News
import imox.condo.app.entity.PostImage
import imox.condo.app.entity.Profile
import imox.condo.app.entity.RealEstate
import imox.condo.app.entity.ReservationItem
import imox.condo.app.entity.Service
import imox.condo.app.global.Global
import java.util.ArrayList
import java.util.Date
import java.util.UUID

class AboutActivity : BaseActivity() {

    /**
     * Filled in onCreate. The listener is attached through !!, so activity_about must contain
     * R.id.generateId or onCreate throws.
     */
    private var generateId: Button? = null
    private var clicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setTitle (R.string.about_title)
        setSupportActionBar(findViewById<View>(R.id.back_toolbar) as Toolbar)
        // supportActionBar is non-null here only because setSupportActionBar ran on the line
        // above; moving these calls before it would throw.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        val versionText = findViewById<TextView>(R.id.version_id)
        val version = getVersion()
        // app_version is a format string taking the app name and then the version; when getVersion
        // returns an empty string, the text still formats, just without a version.
        val fullText = getString(R.string.app_version, getString (R.string.app_name), version)
        versionText.setText(fullText)

        generateId = findViewById(R.id.generateId)
        generateId!!.setOnClickListener { doEvents() }
    }

    /**
     * Makes the toolbar's up arrow behave like the back button, closing this activity; returning
     * true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Reads versionName from this app's own package info with no extra flags. If the package
     * lookup throws NameNotFoundException, the trace is printed and an empty string is returned
     * instead.
     */
    private fun getVersion() : String {
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    // Logs every reservation of one real estate's common spaces as semicolon-separated lines
    private fun doEvents() {
        val firestore = FirebaseFirestore.getInstance()
        // Logged synchronously before any query starts, so the header comes ahead of every row;
        // the rows themselves appear in whatever order the profile reads finish, not grouped by
        // space.
        Log.i("header", "Real Estate;Common Space;User Name;User Email;Reservation Start;Reservation End;Reservation Title")
        // The real estate document id is fixed in code, so only that one real estate's
        // CommonSpaces are read, whoever is signed in.
        val commonSpacesRef = firestore.collection(Global.REAL_ESTATE_COLLECTION).document("98f64917-3ac3-4738-989b-7518199d849d").collection("CommonSpaces")
        // Only success listeners are attached at every level, so a failed read at any depth simply
        // produces no rows for that branch.
        commonSpacesRef.get().addOnSuccessListener {
            for (document in it) {
                val commonSpace = document.toObject(CommonSpace::class.java)
                // One Events query is issued per common space, so a real estate with 3 spaces
                // holding 10 events in total costs 1 + 3 + 10 = 14 reads.
                val eventsRef = commonSpacesRef.document(document.id).collection("Events")
                eventsRef.get().addOnSuccessListener {
                    for (eventDoc in it) {
                        val event = eventDoc.toObject(ReservationItem::class.java)
                        // The event's owner field is used directly as the document id in profiles,
                        // so it must hold a profile id for the lookup to find anything.
                        val profilesRef = firestore.collection("profiles").document(event!!.owner)
                        // commonSpace and event are captured by this closure, so each row pairs
                        // the right space with its event even though the callback runs long after
                        // the loops have moved on.
                        profilesRef.get().addOnSuccessListener {
                            val profile = it.toObject(Profile::class.java)
                            // For an owner without a profile document toObject returns null, and
                            // the row shows null for the name and e-mail.
                            Log.i("Reserva:", event.real_estate_name + ";" + commonSpace.name + ";" + profile?.name + ";" + profile?.email + ";" + event.start_date + ";" + event.end_date + ";" + event.title)
                        }
                    }

                }
            }
        }
    }

    // Seeds Firestore with sample real estates, condos, news, documents, services and common spaces
    private fun doGenerate() {
        val firestore = FirebaseFirestore.getInstance()

        val re1 = RealEstate()
        re1.name = "Residencial Alfa"
        re1.address = "Calle Ejemplo 1, Ciudad Ejemplo"
        re1.contact_name = "Ana Ejemplo"
        re1.email = "ana@correo.example"
        re1.phone_number = "+506 0000-0001"
        re1.security_phone = "+506 0000-0002"
        re1.picture = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/real_estate_images%2Freal-estate-logo.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"
        re1.thumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/real_estate_images%2Freal-estate-logo.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"
        re1.website = "http://www.residencial-alfa.example"
        re1.service_schedule = "8:00 AM a 5:30 PM de lunes a viernes"

        val re2 = RealEstate()
        re2.name = "Urbanizacion Beta"
        re2.address = "Avenida Muestra 2, Ciudad Muestra"
        re2.contact_name = "Luis Muestra"
        re2.email = "luis@correo.example"
        re2.phone_number = "+506 0000-0003"
        re2.security_phone = "+506 0000-0004"
        re2.picture = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/real_estate_images%2Freal-estate-logo_23-2147505736.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN"
        re2.thumbnail = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/real_estate_images%2Freal-estate-logo_23-2147505736.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN"
        re2.website = "https://www.urbanizacion-beta.example"
        re2.service_schedule = "8:00 AM a 6:00 PM de lunes a viernes"

        // Fresh random keys mean every run creates a new pair of real estates and all their
        // children, rather than overwriting earlier ones; running it twice duplicates the whole
        // sample set.
        val rekey1 = UUID.randomUUID().toString()
        val rekey2 = UUID.randomUUID().toString()

        // set() is asynchronous and nothing waits for it. The subcollection writes below address
        // the parent only by path, so they do not depend on these writes finishing first.
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey1).set(re1)
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey2).set(re2)

        val condokey1 = UUID.randomUUID().toString()
        val condokey2 = UUID.randomUUID().toString()
        val condokey3 = UUID.randomUUID().toString()
        val condokey4 = UUID.randomUUID().toString()

        // Each condo carries its real estate's key, name and thumbnail so it can be shown without
        // reading the parent. The thumbnail's !! holds because it was assigned just above.
        val condo = Condo()
        condo.real_estate = rekey1
        condo.real_estate_name = re1.name
        condo.real_estate_thumbnail = re1.thumbnail!!
        condo.number_id = "23-A"
        condo.description = "Apartamento de 2 habitaciones, cocina, sala - comedor, parqueo para 2 vehiculos, 2 baños y medio"

        val condo2 = Condo()
        condo2.real_estate = rekey1
        condo2.real_estate_name = re1.name
        condo2.real_estate_thumbnail = re1.thumbnail!!
        condo2.number_id = "1-J"
        condo2.description = "Apartamento de 1 habitacion, cocina, sala - comedor, parqueo para 1 vehiculos, 1 baños y medio"

        val condo3 = Condo()
        condo3.real_estate = rekey2
        condo3.number_id = "756"
        condo3.real_estate_name = re2.name
        condo3.real_estate_thumbnail = re2.thumbnail!!
        condo3.description = "Apartamento de 4 habitaciones, cocina, sala, comedor, terraza, parqueo para 3 vehiculos, 4 baños"

        val condo4 = Condo()
        condo4.real_estate = rekey2
        condo4.number_id = "76"
        condo4.real_estate_name = re2.name
        condo4.real_estate_thumbnail = re2.thumbnail!!
        condo4.description = "Apartamento de 2 habitaciones, cocina, sala - comedor, parqueo para 2 vehiculos, 2 baños y medio"

        // Top-level Condos documents use condokey1 to condokey4. The first two keys are reused
        // later as document ids under the profile, so both copies share an id.
        firestore.collection("Condos").document(condokey1).set(condo)
        firestore.collection("Condos").document(condokey2).set(condo2)
        firestore.collection("Condos").document(condokey3).set(condo3)
        firestore.collection("Condos").document(condokey4).set(condo4)

        val news1 = News()
        news1.title = "Nuevo gimnasio"
        news1.description = "Este viernes 23 se inaugura el nuevo gimnasio del condominio, habra coctail de recepcion"
        news1.issue_date = Date()
        news1.real_estate_name = re1.name
        news1.real_estate_thumbnail = re1.thumbnail!!

        val news2 = News()
        news2.title = "Pintura de portones y aceras"
        news2.description = "Durante esta semana estaremos pintando los portones y las aceras del condominio"
        news2.issue_date = Date()
        news2.real_estate_name = re1.name
        news2.real_estate_thumbnail = re1.thumbnail!!

        val news3 = News()
        news3.title = "Mesa de Pimpon"
        news3.description = "Este dia se ha incorporado una mesa de pimpon a la sala de juegos ubicada en el primer sotano"
        news3.issue_date = Date()
        news3.real_estate_name = re2.name
        news3.real_estate_thumbnail = re2.thumbnail!!
        // news3 is the only news item given a pictures list; the other three leave it at the
        // entity's default.
        val newsImage1 = PostImage()
        newsImage1.type = 1
        newsImage1.url = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/incident_images%2Ff0458e4a-2eae-420e-800b-a85f85b4984a?alt=media&token=YOUR_DOWNLOAD_TOKEN"
        val pictures = ArrayList<PostImage>()
        pictures.add(newsImage1)
        news3.pictures = pictures



        val news4 = News()
        news4.title = "Disposiciones de seguridad"
        news4.description = "A partir del viernes 21 sera requerido documento de identidad para visitantes con y sin previo aviso"
        news4.issue_date = Date()
        news4.real_estate_name = re2.name
        news4.real_estate_thumbnail = re2.thumbnail!!

        // News go into each real estate's own News subcollection: two under rekey1 and two under
        // rekey2.
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey1).collection("News").document(UUID.randomUUID().toString()).set(news1)
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey1).collection("News").document(UUID.randomUUID().toString()).set(news2)

        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey2).collection("News").document(UUID.randomUUID().toString()).set(news3)
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey2).collection("News").document(UUID.randomUUID().toString()).set(news4)

        val doc1 = Document()
        doc1.name = "Reglamento Interno"
        doc1.document_type = 1
        doc1.description = "Reglamento interno de uso de las instalaciones del condominio"
        doc1.url = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/real_estate_files%2FCODIGOS%20DE%20COLOR.pdf?alt=media&token=YOUR_DOWNLOAD_TOKEN"
        doc1.issue_date = Date()

        // The same doc1 object is written to both real estates, each under its own random id,
        // giving two independent documents with identical fields.
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey1).collection("Documents").document(UUID.randomUUID().toString()).set(doc1)
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey2).collection("Documents").document(UUID.randomUUID().toString()).set(doc1)

        val service1 = Service()
        service1.name = "Sala de juegos"
        service1.description = "Sala de juegos de mesa y sala de juegos infantiles"
        service1.location = "Segunda planta ala derecha"
        service1.opening_time = "7:00"
        service1.closing_time = "22:00"

        val service2 = Service()
        service2.name = "Sala de Proyecciones"
        service2.description = "Sala de proyecciones de videos y peliculas"
        service2.location = "Septimo piso"
        service2.opening_time = "7:00"
        service2.closing_time = "23:59"

        // As with doc1, both services are written to each real estate, so each ends up with two
        // service documents.
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey1).collection("Services").document(UUID.randomUUID().toString()).set(service1)
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey1).collection("Services").document(UUID.randomUUID().toString()).set(service2)

        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey2).collection("Services").document(UUID.randomUUID().toString()).set(service1)
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey2).collection("Services").document(UUID.randomUUID().toString()).set(service2)

        val common1 = CommonSpace()
        common1.name = "Cancha de Tennis"
        common1.capacity = 4
        common1.location = "Patio trasero del edificio 1"
        common1.price = 0.0
        common1.enabled = true
        common1.opening_time = "05:00"
        common1.closing_time = "20:00"

        val common2 = CommonSpace()
        common2.name = "Salon para eventos"
        common2.capacity = 120
        common2.location = "Primera planta del edificio 1"
        common2.price = 0.0
        common2.enabled = true
        common2.opening_time = "10:00"
        common2.closing_time = "23:00"

        val common3 = CommonSpace()
        common3.name = "Area de Eventos"
        common3.capacity = 40
        common3.location = "Contiguo al parqueo de invitados"
        common3.price = 0.0
        common3.enabled = true
        common3.opening_time = "00:00"
        common3.closing_time = "23:59"

        val common4 = CommonSpace()
        common4.name = "Cancha de basketball"
        common4.capacity = 50
        common4.location = "Jardin anexo al edifio"
        common4.price = 0.0
        common4.enabled = true
        common4.opening_time = "00:00"
        common4.closing_time = "23:59"

        // The four common spaces are split two per real estate. They go to the same CommonSpaces
        // subcollection that doEvents reads, though doEvents only reads it for its one fixed real
        // estate id.
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey1).collection("CommonSpaces").document(UUID.randomUUID().toString()).set(common1)
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey1).collection("CommonSpaces").document(UUID.randomUUID().toString()).set(common2)

        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey2).collection("CommonSpaces").document(UUID.randomUUID().toString()).set(common3)
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey2).collection("CommonSpaces").document(UUID.randomUUID().toString()).set(common4)

        val doc2 = Document()
        doc2.name = "Cuentas - Enero 2019"
        doc2.document_type = 99
        doc2.description = "Estado de cuentas del mes de enero de 2019"
        doc2.url = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/real_estate_files%2Finvoice_113287.pdf?alt=media&token=YOUR_DOWNLOAD_TOKEN"
        doc2.issue_date = Date()
        // The statement uses the Document type but is stored under Accounts rather than Documents,
        // once per real estate.
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey1).collection("Accounts").document(UUID.randomUUID().toString()).set(doc2)
        firestore.collection(Global.REAL_ESTATE_COLLECTION).document(rekey2).collection("Accounts").document(UUID.randomUUID().toString()).set(doc2)

        // condoId is assigned only after the top-level Condos writes were issued, so those copies
        // lack it while the profile copies below carry it.
        condo.condoId = condokey1
        // Global.profileId!! throws if no profile is set, and by then every earlier write has
        // already been issued. Only the two rekey1 condos are linked to the profile.
        firestore.collection("profiles").document(Global.profileId!!).collection("Condos").document(condokey1).set(condo)

        condo2.condoId = condokey2
        firestore.collection("profiles").document(Global.profileId!!).collection("Condos").document(condokey2).set(condo2)

    }

}
