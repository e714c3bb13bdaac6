/*
 * Adds a new credit card or edits an existing one in the Firestore "creditCard" collection.
 * onCreate reads the optional "creditCard" and "mainCard" extras, binds the views, fills the form
 * when editing, and attaches live checks to the month, year, card number and CVV fields. Saving
 * starts from the options menu: validateData must pass, saveData writes the whole card document,
 * and changeMainMethod may then flip the mainMethod flag of the card whose id is in mainCard
 * before the screen finishes. mainCard and oldMainMethod are shared across these steps, and the
 * card picker can overwrite mainCard along the way.
 */
package imox.condo.app.creditcard

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.google.firebase.firestore.FirebaseFirestore

import imox.condo.app.BaseActivity
import imox.condo.app.R
import imox.condo.app.entity.CreditCard
import imox.condo.app.global.Global
import imox.condo.app.helper.AppHelper

import java.util.Calendar

import syntepro.util.PickerEditText

class CreditCardDetailActivity : BaseActivity() {

    private lateinit var cardNumber: EditText
    private lateinit var dueDate: TextView
    private lateinit var monthCard: EditText
    private lateinit var yearCard: EditText
    private lateinit var cvvLbl: TextView
    private lateinit var cvv: EditText
    private lateinit var country: Spinner
    private lateinit var methodPositive: RadioButton
    private lateinit var methodNegative: RadioButton
    private lateinit var payRecurrentPositive: RadioButton
    private lateinit var payRecurrentNegative: RadioButton

    /**
     * Card being edited, taken from the "creditCard" extra; null means a new card is being added,
     * and saveData then builds a fresh CreditCard.
     */
    private var credirCard: CreditCard? = null
    /**
     * Id of the card whose mainMethod flag saveData may change; it starts from the "mainCard"
     * extra and is replaced by the id chosen in the picker. When it is empty, onCreate forces the
     * new card to be the main one.
     */
    private var mainCard: String = ""

    private lateinit var countryArray: Array<String>
    private lateinit var countryArrayList: List<String>

    /**
     * The edited card's mainMethod value before any changes, set in setFields; it stays false for
     * a new card and is used by saveData to detect a card being demoted from main.
     */
    private var oldMainMethod = false

    private lateinit var mainCardLayout: LinearLayout
    private lateinit var cardList: PickerEditText<CreditCard>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_card_detail)
        val toolbar = findViewById<View>(R.id.back_toolbar) as Toolbar
        setSupportActionBar(toolbar)

        intent.extras?.let {
            if (it.containsKey("creditCard")) {
                credirCard = it["creditCard"] as CreditCard
            }
            if (it.containsKey("mainCard")) {
                mainCard = it.getString("mainCard","")
            }
        }

        // Starts as the "add" title and becomes the "edit" title once an existing card has been
        // loaded.
        var title = R.string.add_credit_card
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        cardNumber = findViewById(R.id.cardNumber_id)
        dueDate = findViewById(R.id.date_card_l_id)
        monthCard = findViewById(R.id.month_date_card_id)
        yearCard = findViewById(R.id.year_date_card_id)
        cvvLbl = findViewById(R.id.cvv_l_id)
        cvv = findViewById(R.id.cvv_id)
        country = findViewById(R.id.country_id)
        methodPositive = findViewById(R.id.main_method_positive)
        methodNegative = findViewById(R.id.main_method_negative)
        payRecurrentPositive = findViewById(R.id.recurrent_pay_positive)
        payRecurrentNegative = findViewById(R.id.recurrent_pay_negative)

        mainCardLayout = findViewById(R.id.selectNewMainCard)
        cardList = findViewById(R.id.mainCard)

        // The spinner shows the entries of R.array.countries, and getIndex searches the same list
        // to restore a saved country.
        countryArray = resources.getStringArray(R.array.countries)
        countryArrayList = countryArray.toList()
        val adapter: ArrayAdapter<String> = ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,countryArrayList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        country.setAdapter(adapter)

        dueDate.setOnClickListener {
            AlertDialog.Builder(this)
                .setCancelable(false)
                .setPositiveButton(R.string.close_label) { _, _ -> }
                .show()
        }

        cvvLbl.setOnClickListener {
            val imgCVV = ImageView(this)
            imgCVV.setImageResource(R.drawable.cvv)
            AlertDialog.Builder(this)
                .setTitle(R.string.cvv)
                .setCancelable(false)
                .setView(imgCVV)
                .setPositiveButton(R.string.close_label) { _, _ -> }
                .show()
        }

        // setFields runs before the text watchers below are attached, so filling in a stored month
        // and year does not move focus or set errors.
        if (credirCard != null) {
            title = R.string.edit_credit_card
            setFields()
        }

        // Once two or more characters are typed, the month is parsed; text that cannot be parsed
        // leaves 0, which is out of range. For example, "13" and "00" get an error and "07" clears
        // it. Focus moves to the year whether or not the month is valid.
        monthCard.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable) {
                if (s.length >= 2) {
                    var monthInt = 0
                    try{
                        monthInt = s.toString().toInt()
                    }catch (e: Exception){
                        Log.e("MesError",e.localizedMessage!!)
                    }

                    if (monthInt <= 12 && monthInt > 0) {
                        monthCard.error = null
                    } else {
                        monthCard.error = getString(R.string.month_invalid)
                    }

                    yearCard.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })

        // An emptied year field, for example after deleting the last digit, sends focus back to
        // the month. A four-digit year is only checked against the current year here; the upper
        // limit is checked in validateData.
        yearCard.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {
                if (s.length == 0){
                    monthCard.requestFocus()
                }else{
                    if (s.length == 4) {
                        val yearActual = Calendar.getInstance().get(Calendar.YEAR)
                        var yearInt = 0
                        try{
                            yearInt = s.toString().toInt()
                        }catch (e: Exception){
                            Log.e("MesError",e.localizedMessage!!)
                        }

                        if (yearInt < yearActual) {
                            yearCard.error = getString(R.string.month_invalid)
                        } else {
                            yearCard.error = null
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })

        // The check-digit test runs only when the card number field loses focus, not on every
        // keystroke.
        cardNumber.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {                                                        //When focus is lost check that the text field has valid values.
                if (!correctoVerificador(cardNumber.text.toString())) {
                    cardNumber.error = getString(R.string.invalid_card_number)
                }else{
                    cardNumber.error = null
                }
            }
        }

        // Runs only when a card number has been typed. Because && binds tighter than ||, the error
        // is set when the CVV has fewer than 3 characters, or when the card number has 13
        // characters and the CVV has fewer than 4. This listener only sets the error; validateData
        // is what clears it.
        cvv.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                if (cardNumber.text.toString().length > 0){
                    if (cvv.text.toString().length < 3 || cardNumber.text.toString().length == 13 && cvv.text.toString().length < 4)
                    cvv.error = getString(R.string.cvv_invalid)
                }
            }
        }

        supportActionBar!!.setTitle(title)

        // With no main card id, this card must become the main method, so "yes" is checked and
        // both radio buttons are locked.
        if (mainCard == ""){
            methodPositive.isChecked = true
            methodPositive.isClickable = false
            methodNegative.isClickable = false
        }

        // Only when editing the card that is currently main: unchecking "main" shows the picker so
        // another card can take over, and the candidate cards are loaded right away.
        if (mainCard == credirCard?.id){
            methodPositive.setOnCheckedChangeListener { _, isChecked ->
                if (!isChecked) {
                    mainCardLayout.visibility = View.VISIBLE
                }else {
                    mainCardLayout.visibility = View.GONE
                }
            }
            getCardList()
        }
    }

    /**
     * Loads the current profile's cards whose mainMethod is false and passes them to the picker.
     * Global.profileId must be non-null, and a failed query leaves the picker empty without
     * telling the user.
     */
    private fun getCardList(){
        FirebaseFirestore.getInstance().collection("creditCard")
            .whereEqualTo("owner", Global.profileId!!)
            .whereEqualTo("mainMethod", false)
            .get()
            .addOnSuccessListener {
                showCardPicker(it.toObjects(CreditCard::class.java))
            }.addOnFailureListener {}
    }

    /**
     * Choosing a card writes its id into mainCard, so the following save promotes that card
     * through changeMainMethod. The field shows whatever Global.ofuscar returns for the card
     * number.
     */
    private fun showCardPicker(tarjetas: List<CreditCard>){
        val newList: MutableList<CreditCard> = tarjetas.toMutableList()
        val titleList = resources.getString(R.string.credit_card)

        cardList.with(newList, titleList, 2)
        cardList.setOnItemSelectedListener(object : PickerEditText.OnItemSelectedListener<CreditCard>{
            override fun onItemSelectedListener(item: CreditCard) {
                cardList.setItem(item)
                cardList.setText(Global.ofuscar(item.cardNumber))
                mainCard = item.id
            }

            // A reset clears the shown text and item but keeps the last picked id in mainCard.
            override fun onResetListener() {
                cardList.setText(null)
                cardList.setItem(null)
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.new_post_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The progress dialog stays open until saveData either finishes the activity or hides the
     * dialog on failure. A failed validation does nothing beyond the field errors it has set.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
            if (validateData()) {
                showProgressDialog()
                saveData()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Needs credirCard to be set and the views to be bound. The CVV is not restored, so it has to
     * be typed again before validateData accepts the form.
     */
    fun setFields(){
        cardNumber.setText(credirCard?.cardNumber)
        monthCard.setText(credirCard?.monthCard)
        yearCard.setText("${credirCard?.yearCard}")

        country.setSelection(getIndex(credirCard?.country))

        methodPositive.isChecked = credirCard?.mainMethod == true
        methodNegative.isChecked = credirCard?.mainMethod == false

        payRecurrentPositive.isChecked = credirCard?.recurrentPay == true
        payRecurrentNegative.isChecked = credirCard?.recurrentPay == false

        oldMainMethod = credirCard?.mainMethod == true
    }

    /**
     * Returns the country's position in the spinner list, falling back to position 0 for a null or
     * unlisted country.
     */
    private fun getIndex(country: String?): Int{
        if (country == null)
            return 0

        if (countryArrayList.indexOf(country) >= 0){
            return countryArrayList.indexOf(country)
        }

        return 0
    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors appear at once.
     * It returns true only when the error count is still zero.
     */
    private fun validateData(): Boolean {
        var errorsFound = 0

        val cardLength = cardNumber.text.toString().length
        if (cardLength == 0) {
            errorsFound += 1
            cardNumber.error = getString(R.string.mandatory_field)
        } else if (cardLength < 13 || cardLength > 18) {
            errorsFound += 1
            cardNumber.error = getString(R.string.invalid_card_number)
        } else if (!correctoVerificador(cardNumber.text.toString())) {
            errorsFound += 1
            cardNumber.error = getString(R.string.invalid_card_number)
        } else {
            cardNumber.error = null
        }

        if (monthCard.text.toString().length == 0) {
            errorsFound += 1
            monthCard.error = getString(R.string.mandatory_field)
        } else {
            if (Integer.parseInt(monthCard.text.toString()) > 12 || Integer.parseInt(monthCard.text.toString()) < 1) {
                errorsFound += 1
                monthCard.error = getString(R.string.month_invalid)
            } else {
                monthCard.error = null
            }
        }

        if (yearCard.text.toString().length == 0) {
            errorsFound += 1
            yearCard.error = getString(R.string.mandatory_field)
        } else {
            // The year must lie between the current year Y and Y + 15 inclusive; Y + 16 is
            // rejected.
            if (Integer.parseInt(yearCard.text.toString()) < Calendar.getInstance().get(Calendar.YEAR) || Integer.parseInt(yearCard.text.toString()) > Calendar.getInstance().get(Calendar.YEAR) + 15) {
                errorsFound += 1
                yearCard.error = getString(R.string.month_invalid)
            } else {
                yearCard.error = null
            }
        }

        if (cvv.text.toString().length == 0) {
            errorsFound += 1
            cvv.error = getString(R.string.mandatory_field)
        } else {                                                                    // Errors for the field cvv.
            cvv.error = null
        }

        // The country counts as missing while the spinner still shows the select_country entry;
        // the error is shown on the selected row's TextView.
        if (country.getSelectedItem().equals(getString(R.string.select_country))) {
            errorsFound += 1
            (country.selectedView as TextView).setError(getString(R.string.mandatory_field))
        } else {
            (country.selectedView as TextView).setError(null)
        }

        return errorsFound == 0
    }

    fun saveData() {
        // A new id is always generated but is kept only for a new card. When editing, cc becomes
        // credirCard itself, so the existing object is changed in place and keeps its document id.
        val id = AppHelper.getUniqueId()
        var cc = CreditCard()
        cc.id = id
        if (credirCard != null) {
            cc = credirCard!!
        }

        cc.cardNumber = cardNumber.text.toString()
        cc.monthCard = monthCard.text.toString()
        cc.yearCard = Integer.parseInt(yearCard.text.toString())
        cc.cvv = cvv.text.toString()
        cc.country = country.selectedItem.toString()
        cc.mainMethod = methodPositive.isChecked
        cc.recurrentPay = payRecurrentPositive.isChecked

        // set() replaces the whole document under cc.id, including the CVV.
        FirebaseFirestore.getInstance()
            .collection("creditCard")
            .document(cc.id)
            .set(cc)
            .addOnSuccessListener {
                // A second write is needed when this card is now main and a main-card id is known,
                // or when the card was main before, is no longer main, and a replacement id is
                // known. Otherwise the screen simply closes.
                if ((cc.mainMethod && mainCard.isNotEmpty()) || (oldMainMethod && !cc.mainMethod && mainCard.isNotEmpty())){
                    changeMainMethod(cc.id, cc.mainMethod)
                }else{
                    finish()
                }
            }
            .addOnFailureListener {
                hideProgressDialog()
                AppHelper.notifyUser(this, getString(R.string.error_savinda_data))
            }
    }

    /**
     * Sets the mainMethod of the card in mainCard to the opposite of newMainMethod. A new main
     * card with X as the old main sets X to false. Demoting the edited main card after picking Y
     * sets Y to true. Re-saving the main card as main, where mainCard equals newCard, skips the
     * write. A failed update shows a toast, and the screen still finishes.
     */
    private fun changeMainMethod(newCard: String, newMainMethod: Boolean){
        if (mainCard.isNotEmpty() && (mainCard != newCard || !newMainMethod)){
            FirebaseFirestore.getInstance().collection("creditCard")
                .document(mainCard)
                .update("mainMethod", !newMainMethod)
                .addOnSuccessListener {
                    finish()
                }.addOnFailureListener {
                    Toast.makeText(this, R.string.save_main_card_not_found, Toast.LENGTH_LONG).show()
                    finish()
                }
        }else{
            finish()
        }
    }

    /**
     * Splits off the last character as the check digit and compares it with the digit computed
     * from the rest. Example: "79927398713" has the payload "7992739871", which computes to "3",
     * so it passes. An empty string fails.
     */
    fun correctoVerificador(card: String): Boolean {
        if (card.isEmpty())
            return false
        val verificador = card[card.length - 1]
        val firstDigits = card.substring(0, card.length - 1)
        val calculatedVerificador = calculaDigitoVerificador(firstDigits)
        return verificador == calculatedVerificador[0]
    }

    // Luhn check digit for the given digits.
    fun calculaDigitoVerificador(original: String): String {
        val digits = IntArray(original.length)
        for (i in digits.indices) {
            digits[i] = Character.getNumericValue(original[i])
        }
        // Doubles every second digit, starting from the rightmost payload digit and moving left,
        // because the check digit will sit to its right. A doubled value of 10 or more has 9
        // removed, so 8 gives 16 and then 7.
        for (i in digits.size - 1 downTo 0 step 2) {
            digits[i] = digits[i] + digits[i]
            if (digits[i] >= 10) {
                digits[i] = digits[i] - 10 + 1
            }
        }
        var sumDigits = 0
        for (i in digits.indices) {
            sumDigits += digits[i]
        }
        // The last digit of sum × 9 equals (10 − sum mod 10) mod 10. For example, a sum of 67
        // gives 603, and "3" is returned.
        var lastDigit = "" + sumDigits * 9
        lastDigit = lastDigit.substring(lastDigit.length - 1)
        return lastDigit
    }
}
