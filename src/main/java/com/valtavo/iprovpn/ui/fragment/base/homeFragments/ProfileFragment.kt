/*
 * Fills the profile screen with the stored name, email, package and multi-login allowance from
 * SessionManager. It also wires the Upgrade button to BillingActivity and the change-password row
 * to the change-password activity.
 */
package com.valtavo.iprovpn.ui.fragment.base.homeFragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.ui.activity.BillingActivity
import com.valtavo.iprovpn.ui.activity.Tunnel_Change_Password
import com.valtavo.iprovpn.utils.SessionManager

class ProfileFragment : Fragment() {



  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View{
    return inflater.inflate(R.layout.fragment_profile, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    init()
  }

  private fun init() {
    requireView().findViewById<Button>(R.id.bUpgrade).setOnClickListener { view ->
      startActivity(Intent(activity as Context, BillingActivity::class.java))
    }

    val sCurrentPackage = SessionManager(context).GetPackage()
    // Any package name containing "Year" in any case, such as "yearly plan", hides the Upgrade
    // button.
    if (sCurrentPackage.contains("Year", true)) {
      requireView().findViewById<Button>(R.id.bUpgrade).visibility = View.GONE
    }

    // Change password opens the change-password screen (ChangePasswordFragment's Save sends nothing).
    requireView().findViewById<LinearLayout>(R.id.llChangePassword).setOnClickListener { view ->
      startActivity(Intent(activity as Context, Tunnel_Change_Password::class.java))
    }


    val sessionManager = SessionManager(context)

    // The logged-in user's name and email, as the login stores them.
    val sName = sessionManager.gettunnelname()
    val sEmail = sessionManager.gettunnelemail()
    val sPackage = sessionManager.GetPackage()

    requireView().findViewById<EditText>(R.id.tvName).setText(sName)
    requireView().findViewById<EditText>(R.id.tvEmail).setText(sEmail)
    requireView().findViewById<TextView>(R.id.tvPackage).setText(sPackage)

    // A null product or an empty multilogins value hides the description. A value of "3" shows "3
    // multiple login are allowed".
    val multilogins = sessionManager.product?.multilogins
    if (multilogins.isNullOrEmpty())
      requireView().findViewById<TextView>(R.id.tvPkgDesc).visibility = View.GONE
    else
      requireView().findViewById<TextView>(R.id.tvPkgDesc).setText("$multilogins multiple login are allowed")
  }

}
