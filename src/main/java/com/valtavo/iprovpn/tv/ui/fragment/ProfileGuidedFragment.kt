/*
 * Shows a leanback guided step with the signed-in user's name, e-mail and package as display rows,
 * plus Logout and Back actions. Clicks are routed by action id. Back removes the fragment and
 * hides the container view it sits in. Logout asks for confirmation, clears the stored login
 * credentials and, when online, calls the logout endpoint with the session token as a bearer
 * header. The session is cleared and the login screen opened only when the response reports error
 * 0. onAttach must run before the rows are built, because it creates the session manager they
 * read.
 */
package com.valtavo.iprovpn.tv.ui.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

import com.google.gson.Gson
import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.model.serviceResponse.BasicResponse
import com.valtavo.iprovpn.repository.RetrofitUtils.NetworkUtils
import com.valtavo.iprovpn.ui.activity.Tunnel_Login_Activity
import com.valtavo.iprovpn.utils.AppConstant
import com.valtavo.iprovpn.utils.Connectivity
import com.valtavo.iprovpn.utils.SessionManager

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileGuidedFragment : GuidedStepSupportFragment() {
    val TAG = "ttt " + ProfileGuidedFragment::class.java.simpleName
    /**
     * Action ids that onGuidedActionClicked matches against, so each must be distinct within this
     * step.
     */
    var USERNAME = 0L
        private set
    val EMAIL = 1L
    val BACK = 3L
    val USING_PACKAGE = 4L
    val LOGOUT = 5L
    lateinit var sessionManager: SessionManager
    lateinit var ctx: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        ctx = context
        sessionManager = SessionManager(ctx)
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance("My Profile",null,null,activity?.getDrawable(R.drawable.ic_tv_profile_w))
    }

    /**
     * Reads the user from the session on every call, so the rows reflect the session at the time
     * the step is built (the login that runs stores the name and e-mail, no user object).
     */
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        val userName = sessionManager.gettunnelname()
        val email = sessionManager.gettunnelemail()
        val usingPackage = sessionManager.GetPackage()

        // The user name, e-mail and package rows carry no click handling of their own.
        addEditableAction(actions,USERNAME,"User Name", userName, R.drawable.ic_connect_dummy)
        addEditableAction(actions,EMAIL,"Email Address", email, R.drawable.ic_connect_dummy)
        addEditableAction(actions,USING_PACKAGE,"Using Package", usingPackage, R.drawable.ic_connect_dummy)
        addAction(actions, LOGOUT,"Logout",null)
        addAction(actions, BACK,"Back",null)
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        when (action?.id) {
            LOGOUT -> {
                showLogoutDialog()
            }
            BACK -> {
                // Removing the fragment does not hide the container it was shown in, so the
                // container is hidden as a separate step.
                activity!!.supportFragmentManager.beginTransaction().remove(this).commit()
                activity!!.findViewById<FrameLayout>(R.id.container).visibility = View.GONE
            }
            else -> {
                // Any id other than LOGOUT or BACK only logs a warning and changes nothing.
                Log.w(TAG, "Action is not defined")
            }
        }
    }

    private fun addAction(actions: MutableList<GuidedAction>, id: Long, title: String, desc: String?) {
        val action = GuidedAction.Builder()
            .id(id)
            .title(title)
            .description(desc)
            .build()
        actions.add(action)
    }

    /**
     * Builds an info-only row that shows the value as the description under the title rather than
     * acting as a choice.
     */
    private fun addEditableAction(actions: MutableList<GuidedAction>, id: Long, title: String, desc: String, icon: Int) {

        val action = GuidedAction.Builder()
                .id(id)
                .title(title)
                .description(desc)
                .infoOnly(true)
                .build()
        actions.add(action)
    }

    private fun showLogoutDialog() {
        val builder: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(activity)
        builder.setTitle(R.string.logout)
        builder.setMessage(R.string.m_logout_message)
        // With cancelling off, back or an outside touch cannot close the dialog, so the user must
        // answer Yes or No.
        builder.setCancelable(false)

        // Yes runs the logout, and the dialog closes itself once a button is pressed.
        builder.setPositiveButton(getString(android.R.string.yes)) { dialog, which ->
            logout()
        }

        builder.setNegativeButton(getString(android.R.string.no)) { dialog, which ->
            builder.create().dismiss()
        }

        builder.show()
    }


    private fun logout(){
        // The stored e-mail and password are cleared before the network check, so they are cleared
        // even when the server call is never made.
        sessionManager.setUserEmailLogin(null)
        sessionManager.setUserPasswordLogin(null)

        if (Connectivity.isConnected(activity)) {
            // The header value is the stored token with a "Bearer " prefix, for example "Bearer
            // abc" for the token abc.
            networkLogout("Bearer " + sessionManager.getToken())
        } else {
            Toast.makeText(activity, "No Network!", Toast.LENGTH_LONG).show()
        }
    }

    private fun networkLogout(token: String) {
        try {
            // The call is enqueued, so the result arrives later in the callback below and not on
            // this line.
            NetworkUtils.getAPIService().logout("android", token
            ).enqueue(object : Callback<BasicResponse> {
                override fun onFailure(call: Call<BasicResponse>, t: Throwable) {


                }

                override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                    val responseBody = response.body()
                    if (AppConstant.IS_DEBUG) {
                        val json = Gson().toJson(responseBody)
                        try {
                            val responseBodyJSON = JSONObject(json)

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                    // A null body, such as on an HTTP error status, is treated like any other
                    // error and leaves the user signed in, as a failure does.
                    val error = responseBody?.error
                    // Only an explicit 0 counts as success. For example, a body with error 1 skips
                    // the block, which leaves the session in place although the credentials were
                    // already cleared in logout.
                    if (error != null && error == 0) {
                        sessionManager.clearUserInfo()
                        sessionManager.setLoggedin(false)
                        // The context saved in onAttach starts the login activity.
                        ctx.startActivity(Intent(ctx, Tunnel_Login_Activity::class.java))
                    }

                }
            })
        } catch (e: Exception) {
            // An exception thrown while building or enqueuing the call is printed and not
            // rethrown.
            e.printStackTrace()
        }

    }

}
