/*
 * Drives the sign-in screen: the user picks a library in a separate search activity, types card
 * and pin, and the fragment checks them by one of three routes chosen from selectedLibrary's
 * LibraryReference. Most libraries go through MessageHandler.authenticateBorrower, whose
 * JSONObject callback reads an "Authenticated" flag. Constants.HELMET_LIB_REF first fetches a
 * token and then authenticates with it. Constants.BORAS_LIB_REF starts an AppAuth
 * authorization-code flow as soon as the library is chosen, exchanges the code for an access token
 * and looks up a patron id. Every successful route ends in successLogin, while showProgressBar and
 * hideProgressBar bracket the network calls by blocking touches on the window.
 */
package com.Lanbevex.LibraryApp.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.Lanbevex.LibraryApp.Helpers.Metrics
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.SearchLibraryActivity
import com.Lanbevex.LibraryApp.entities.Identity
import com.Lanbevex.LibraryApp.entities.LibraryItem
import com.Lanbevex.LibraryApp.entities.User
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity

import com.Lanbevex.LibraryApp.services.IMessage
import com.Lanbevex.LibraryApp.services.MessageHandler
import com.Lanbevex.LibraryApp.utils.AppStatus
import com.Lanbevex.LibraryApp.utils.Constants
import com.Lanbevex.LibraryApp.utils.MetricsType
import com.Lanbevex.LibraryApp.utils.SessionUtil
import com.Lanbevex.LibraryApp.utils.Utils
import com.google.gson.Gson
import com.google.gson.JsonParser

import java.util.concurrent.atomic.AtomicReference

import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ClientAuthentication
import net.openid.appauth.ClientSecretPost
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse
import net.openid.appauth.browser.AnyBrowserMatcher
import net.openid.appauth.connectivity.DefaultConnectionBuilder

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * The view fields are lateinit and filled in onCreateView, so listeners and callbacks touching
 * them must not run before the view has been created.
 */
class LoginFragment : Fragment() {

    private lateinit var btnlogin: Button
    private lateinit var libraryText: EditText
    private lateinit var progressbar: ProgressBar
    private lateinit var loginLayout: View
    private lateinit var pinCodeText: EditText
    private lateinit var cardText: EditText
    /**
     * Its LibraryReference both picks the login route and is sent with the credentials, so every
     * login path reads it.
     */
    private var selectedLibrary: LibraryItem? = null
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var sessionUtil: SessionUtil
    private var gson: Gson? = null
    private var navView: View? = null
    /**
     * Holds the custom tab intent built in doAuth, which is read straight back when the
     * authorization request intent is created.
     */
    private val mAuthIntent = AtomicReference<CustomTabsIntent>()
    /**
     * Lets AppAuth open the authorization page in any installed browser; doAuth and the token
     * exchange both configure their service with it.
     */
    private val mBrowserMatcher = AnyBrowserMatcher.INSTANCE

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val layout = inflater.inflate(R.layout.fragment_login, container, false)

        // clear the fragment back stack
        val fm = requireActivity().supportFragmentManager
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack entry, so
        // Back from the login screen does not return to earlier fragments.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        // Set up user interaction to hide keyboard
        setupUI(layout)

        sessionUtil = SessionUtil(requireContext())
        // Starts as an empty item so that validateInput finds a blank LibraryReference and refuses
        // to log in until a library has been picked.
        selectedLibrary = LibraryItem()

        btnlogin = layout.findViewById(R.id.btnLogin)
        libraryText = layout.findViewById(R.id.etLibrary)
        progressbar = layout.findViewById(R.id.loading_login_status)
        pinCodeText = layout.findViewById(R.id.etPinCode)
        cardText = layout.findViewById(R.id.etCard)
        loginLayout = layout.findViewById(R.id.login_linear_layout)

        btnlogin.setOnClickListener { btnLoginClick() }

        // The library field is chosen through SearchLibraryActivity rather than typed; the result
        // comes back in onActivityResult.
        libraryText.setOnClickListener { openSelectLibraryList() }

        addListeners()

        gson = Gson()

        setHasOptionsMenu(false)

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navView = view
    }

    /**
     * Walks the view tree depth first and gives every view that is not an EditText a touch
     * listener that hides the keyboard, so tapping anywhere outside a text box closes it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupUI(view: View) {
        // Set up touch listener for non-text box views to hide keyboard
        if (view !is EditText) {
            view.setOnTouchListener(View.OnTouchListener { _, _ ->
                hideSoftKeyboard()
                // Returning false leaves the touch unconsumed, so buttons and other views still
                // handle it normally.
                false
            })
        }

        // If a layout container, iterate over children
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupUI(innerView)
            }
        }
    }

    /**
     * The window token comes from the focused view; when nothing has focus there is no token to
     * use and the keyboard is left as it is.
     */
    private fun hideSoftKeyboard() {
            //Find the currently focused view, so we can grab the correct window token from it.
            val view = requireActivity().currentFocus
            if (view != null) {
                val inputMethodManager =
                    requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
    }

    /**
     * Each TextWatcher clears the error that validateInput set on its field as soon as the user
     * edits it, so stale error markers never outlive the input that caused them.
     */
    private fun addListeners() {
        libraryText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                libraryText.error = null
            }
        })

        cardText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                cardText.error = null
            }
        })

        // Only the key code is checked, so both the down and the up event of Enter are consumed
        // and move focus from the card field to the pin field.
        cardText.setOnKeyListener( object : View.OnKeyListener{
            override fun onKey(p0: View?, keyCode: Int, p2: KeyEvent?): Boolean {
                // If the event is on the "enter" button
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // jump to next field
                    pinCodeText.requestFocus()
                    return true
                }
                return false
            }
        })

        pinCodeText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                pinCodeText.error = null
            }
        })
    }

    /**
     * Stores the session for the chosen library, sets the global User.identity and marks the loans
     * state dirty before switching the menu. The host must be an AppMainActivity, otherwise the
     * cast fails with a ClassCastException.
     */
    fun successLogin(card: String, pin: String) {
        selectedLibrary?.let { sessionUtil.createLogin(it, card, pin)}

        // The non-null assertion throws if no library reference is set, so callers must only reach
        // this after a library has been picked.
        User.identity = Identity(selectedLibrary?.LibraryReference!!,card, pin)

        AppStatus.isMyLoansDirty = true

        // show the logged-in menu
        (context as AppMainActivity).showLoggedInMenu()
    }

    /**
     * Network callbacks may arrive off the main thread, so the view changes are posted to the UI
     * thread. FLAG_NOT_TOUCHABLE blocks input on the whole window until hideProgressBar clears it,
     * so every path that shows the bar must also hide it.
     */
    private fun showProgressBar(){
        // jump to ui thread
        activity?.runOnUiThread {
            progressbar.visibility = View.VISIBLE
            activity?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            loginLayout.alpha = 0.5F
        }
    }

    private fun hideProgressBar() {
        // jump to ui thread
        activity?.runOnUiThread {
            progressbar.visibility = View.GONE
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            loginLayout.alpha = 1F
        }
    }

    /**
     * Builds the response callback first, then validates card and pin and sends them by the route
     * that fits the selected library.
     */
    private fun btnLoginClick(){
        val callback = object: IMessage {

            override fun onResponse(response: String?) {
                Timber.d(response)
            }

            override fun onResponse(response: JSONObject?) {

                // A response can arrive after the fragment has been detached; without this check
                // requireContext and the dialog below would throw.
                if (context == null)
                    return

                hideProgressBar()
                // Defaults to false, so a response without an "Authenticated" key is treated as a
                // failed login and shows the error dialog.
                var Authenticated = false
                response?.let {
                    if (it.has("Authenticated")) {
                        Authenticated = it.getBoolean("Authenticated")
                    }

                    val metrics = Metrics(requireContext())

                    // The app-started metric is sent at most once: the saved flag is set right
                    // after sending, so later logins skip this block.
                    if (!metrics.appStatedSent!!) {
                        MessageHandler(null, context!!).sendMetrics(
                            metrics,
                            MetricsType.STARTED
                        )
                        sessionUtil.saveAppStartedMetricsSent()
                    }

                    if(Authenticated){
                        successLogin(cardText.text.toString().trim() , pinCodeText.text.toString().trim())
                    }else{

                        AlertDialog.Builder(context!!, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle(resources.getString(R.string.loginError))
                            .setMessage(getLoginMessage())
                            .setPositiveButton(android.R.string.ok) { _, _ -> }
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show()
                    }
                }

            }

            override fun onResponse(response: JSONArray?) {Timber.d("")}

            // Transport failures show the "not available" dialog, whereas a reachable server that
            // rejects the credentials shows the login error dialog with library contacts.
            override fun onError(msg: String?) {
                Timber.e(msg)
                hideProgressBar()
                loginNotAvailable()
            }
        }

        val card = cardText.text.toString().trim()
        val pin = pinCodeText.text.toString().trim()

        if(context == null)
            return

        val messageHandler= MessageHandler(callback, context!!)

        // only attempt a login when the input is valid
        if(validateInput(card, pin )){
            showProgressBar()
            progressbar.visibility = View.VISIBLE

            // Helmet libraries need a service token before the user can be authenticated; all
            // other references use the single borrower call.
            if(selectedLibrary?.LibraryReference == Constants.HELMET_LIB_REF)
                getHelmetToken(cardText.text.toString().trim(), pinCodeText.text.toString().trim())
            else
                messageHandler.authenticateBorrower(card,pin,selectedLibrary?.LibraryReference.toString())
        }
    }

    /**
     * First step of the Helmet login: the string response is parsed as JSON and its "access_token"
     * value is passed with card and pin to authHelmetUser. The progress bar is hidden here, so the
     * second request runs without the overlay.
     */
    private fun getHelmetToken(card: String, pin: String){
        val callback = object: IMessage {

            override fun onResponse(response: String?) {
                hideProgressBar()
                Timber.d(response)
                // A null or blank response ends the flow here without a dialog.
                if (!response.isNullOrBlank()) {
                    val json = JsonParser().parse(response).asJsonObject
                    val token = json.get("access_token")
                    authHelmetUser(token.asString, card, pin)
                }
            }

            override fun onResponse(response: JSONObject?) {Timber.d("test")}

            override fun onResponse(response: JSONArray?) {}

            override fun onError(msg: String?) {
                Timber.e(msg)
                hideProgressBar()
            }
        }

        if(context == null)
            return

        val messageHandler= MessageHandler(callback, context!!)

        messageHandler.getHelmetToken()
    }

    /**
     * Second step of the Helmet login: any string response counts as success and logs the user in,
     * while an error shows the login error dialog.
     */
    private fun authHelmetUser(token: String, card: String, pin: String){
        val callback = object: IMessage {

            override fun onResponse(response: String?) {
                if (context == null)
                    return

                successLogin(cardText.text.toString().trim() , pinCodeText.text.toString().trim())
            }

            override fun onResponse(response: JSONObject?) {Timber.d("test")}

            override fun onResponse(response: JSONArray?) {}

            override fun onError(msg: String?) {

                if (context == null)
                    return

                AlertDialog.Builder(context!!, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(resources.getString(R.string.loginError))
                    .setMessage(getLoginMessage())
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            }
        }

        if(context == null)
            return

        val messageHandler= MessageHandler(callback, context!!)

        messageHandler.authHelmetUser(token, card, pin)
    }

    // starts library search activity
    private fun openSelectLibraryList() {
        if (context == null)
            return

        startActivityForResult(Intent(context, SearchLibraryActivity::class.java), 4)
    }

    // Handles the results of the library search and the authorization flow
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the library as a Parcelable extra under "SELECTED_LIBRARY",
                // which replaces the placeholder item set in onCreateView.
                selectedLibrary = data!!.getParcelableExtra("SELECTED_LIBRARY")
                libraryText.setText(selectedLibrary!!.Name)
                if(selectedLibrary!!.LibraryReference == Constants.BORAS_LIB_REF){
                    doAuth()
                }
            } else {
                loginNotAvailable()
            }
        }

        if(requestCode == 5){
            if(resultCode == Activity.RESULT_CANCELED) {
                Timber.d("Cancelled")
            }
            else if(data != null && data.extras != null){
                handleAuthorizationResponse(data)
            }
        }
    }

    /**
     * Builds an authorization-code request with the given endpoints, redirect URI and scopes,
     * styles a custom tab with the app's primary colour and launches it with request code 5. The
     * service is disposed once the intent is handed off; the result comes back through
     * onActivityResult, not through this instance.
     */
    private fun doAuth(){

        if (context == null)
            return

        val serviceConfiguration = AuthorizationServiceConfiguration(
            Uri.parse("https://idp.example/connect/authorize"), // authorization endpoint
            Uri.parse("https://idp.example/connect/token")) // token endpoint
        val authRequest = AuthorizationRequest.Builder(
            serviceConfiguration,
            "CLIENT_ID",
            ResponseTypeValues.CODE,
            Uri.parse("https://library.example/info/mobileapp")
        )
            .setScopes("api1 openid profile")
            .build()

        val appAuthConfiguration = AppAuthConfiguration.Builder()
        appAuthConfiguration.setBrowserMatcher(mBrowserMatcher)
        appAuthConfiguration.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE)
        val authService = AuthorizationService(context!!, appAuthConfiguration.build())
        val builder: CustomTabsIntent.Builder? = authService.createCustomTabsIntentBuilder()
        builder?.setToolbarColor(Utils.getColorWrapper(context!!, R.color.colorPrimary))
        builder?.setShowTitle(true)
        builder?.enableUrlBarHiding()
        builder?.setInstantAppsEnabled(true)
        mAuthIntent.set(builder?.build())
        startActivityForResult(authService.getAuthorizationRequestIntent(authRequest, mAuthIntent.get()), 5)
        authService.dispose()
    }

    /**
     * Rebuilds the AppAuth response from the redirect intent and, if it holds an authorization
     * code, exchanges it for tokens with client credentials sent in the POST body.
     */
    private fun handleAuthorizationResponse(intent:Intent){

        context ?: return

        val response = AuthorizationResponse.fromIntent(intent)
        val ex = AuthorizationException.fromIntent(intent)
        val authState = AuthState(response, ex)

        // fromIntent yields null when the intent carries no authorization response, and then
        // nothing further happens.
        if(response != null) {
            Timber.i(String.format("Handled Authorization Response %s ", authState.toString()), null)

            // Matches "code=" followed by word characters in the redirect URI, so a URI containing
            // "?code=abc123&state=xyz" yields "code=abc123".
            val re = Regex("(code=\\w+)")
            val codeString = re.find(intent.data.toString())

            if(codeString != null &&codeString.value.contains("code=")){
                val appAuthConfiguration = AppAuthConfiguration.Builder()
                appAuthConfiguration.setBrowserMatcher(mBrowserMatcher)
                appAuthConfiguration.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE)
                val authService = AuthorizationService(context!!, appAuthConfiguration.build())

                var authInfo:ClientAuthentication? = null
                if(selectedLibrary?.LibraryReference == Constants.BORAS_LIB_REF){
                    authInfo = ClientSecretPost("CLIENT_SECRET")
                }

                // The token callback disposes the service first; on success it stores the tokens
                // in authState and uses the access token to fetch the patron id for BORAS_LIB_REF
                // libraries.
                authService.performTokenRequest(
                    response.createTokenExchangeRequest(),authInfo!!
                ) { tokenResponse: TokenResponse?, exception: AuthorizationException? ->
                    authService.dispose()
                    if (exception != null) {
                        Timber.w("Token Exchange failed")
                        loginNotAvailable()
                    } else {
                        if (tokenResponse != null) {
                            authState.update(tokenResponse, exception)
                            val auth = authState.accessToken
                            if(selectedLibrary?.LibraryReference == Constants.BORAS_LIB_REF)
                                getPatronId(auth!!)
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls the userinfo endpoint with the access token and logs in with the "Saml2PatronId" value
     * as the card number and a fixed pin string.
     */
    private fun getPatronId(accessToken:String){
        val callback = object: IMessage {

            override fun onResponse(response: String?) {
                Timber.d(response)
                if (context == null)
                    return

                if (!response.isNullOrBlank()) {
                    val json = JsonParser().parse(response).asJsonObject
                    val patron = json.get("Saml2PatronId")
                    // toString on a JSON string element keeps its quotes, so "\"12345\"" becomes
                    // "12345" after the replace.
                    successLogin(patron.toString().replace("\"",""), "xxxx")
                }
            }

            override fun onResponse(response: JSONObject?) {}

            override fun onResponse(response: JSONArray?) {}

            // Errors here are only logged; no dialog is shown on this route.
            override fun onError(msg: String?) {
                Timber.e(msg)
            }
        }

        context ?: return

        val messageHandler= MessageHandler(callback, context!!)

        messageHandler.getPatronId(accessToken,"https://idp.example/connect/userinfo")
    }

    /**
     * Checks all three inputs without stopping at the first failure, so every missing field is
     * marked at once. The caller has already trimmed card and pin, so a card of "   " arrives as
     * "" and is rejected.
     */
    private fun validateInput(card: String, pin: String):Boolean{

        var isValid = true

        if(selectedLibrary?.LibraryReference.isNullOrBlank()) {
            libraryText.error = getString(R.string.choose_library_picker)
            isValid = false
        } else {
            libraryText.error = null
        }

        if (card.isBlank()) {
            cardText.error = getString(R.string.card_number_entry)
            isValid = false
        } else {
            cardText.error = null
        }

        if (pin.isBlank()) {
            pinCodeText.error = getString(R.string.password_entry)
            isValid = false
        } else {
            pinCodeText.error = null
        }

        return isValid
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(message: String, value: String)
    }

    /**
     * Joins the validation hint, the support notice and the selected library's web address, phone
     * and email, one per line, for the login error dialog.
     */
    private fun getLoginMessage():String{
        return resources.getString(R.string.validate_login)+resources.getString(R.string.if_problem_persist) + " "+
                resources.getString(R.string.contact_msg)+'\n'+
                selectedLibrary?.LibraryWebAddress+'\n'+
                selectedLibrary?.SupportPhone+'\n'+
                selectedLibrary?.SupportEmail
    }

    /**
     * Shown when the login service itself fails or the library picker returns no result, as
     * opposed to rejected credentials.
     */
    private fun loginNotAvailable(){

        if (context == null)
            return

        AlertDialog.Builder(context!!, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(resources.getString(R.string.message))
            .setMessage(resources.getString(R.string.error_login_not_available))
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    /**
     * Keeps the host as listener only when it implements OnFragmentInteractionListener; onDetach
     * clears it so the fragment drops its reference to the host once detached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }
}
