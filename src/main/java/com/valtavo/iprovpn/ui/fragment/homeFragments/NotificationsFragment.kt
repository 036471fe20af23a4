/*
 * Fetches notifications from the API and shows them in a RecyclerView. Once the view exists,
 * onViewCreated calls init, which creates the dialog and session helpers, attaches the fragment's
 * adapter to the list and starts the request. The request runs asynchronously. A progress dialog
 * is shown first and hidden in either callback. On success, the JSON array body is parsed into
 * Notification objects and passed to the adapter.
 */
package com.valtavo.iprovpn.ui.fragment.homeFragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.model.Notification
import com.valtavo.iprovpn.repository.RetrofitUtils.NetworkUtils
import com.valtavo.iprovpn.ui.adapter.NotificationListAdapter
import com.valtavo.iprovpn.utils.AppConstant
import com.valtavo.iprovpn.utils.DialogsBox
import com.valtavo.iprovpn.utils.RecyclerViewItemDecorator
import com.valtavo.iprovpn.utils.SessionManager
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationsFragment : Fragment() {
    private val TAG = this::class.java.simpleName


    /**
     * Created with the fragment rather than with the view, so the same adapter is reattached
     * whenever the view is rebuilt.
     */
    private val adapter=NotificationListAdapter()
    lateinit var dialogBoxes: DialogsBox
    lateinit var sessionManager: SessionManager
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
     init()
    }

    private fun init() {
        dialogBoxes= DialogsBox()
        sessionManager= SessionManager(context)
        // The view is non-null here because init runs from onViewCreated; calling init before the
        // view exists would throw.
        view!!.findViewById<RecyclerView>(R.id.rvList).adapter=adapter
        view!!.findViewById<RecyclerView>(R.id.rvList).addItemDecoration(RecyclerViewItemDecorator(20,RecyclerViewItemDecorator.VERTICAL))

        getNotifications()
    }

    private fun getNotifications() {
        // The token from the session is sent with the Bearer prefix, along with the platform
        // string passed below.
        var token ="Bearer ${sessionManager.token}"
        dialogBoxes.showProgress(activity, "", R.string.loading)
        // This try only covers building and enqueueing the call; exceptions raised inside the
        // callbacks are handled there.
        try {
            NetworkUtils.getAPIService().getNotifications("android", token)
                .enqueue(object : Callback<ResponseBody?> {
                    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                        Log.e(TAG, "failure: " + t.message)
                        dialogBoxes.hideProgress()
                    }

                    override fun onResponse(
                        call: Call<ResponseBody?>,
                        response: Response<ResponseBody?>
                    ) {
                        dialogBoxes.hideProgress()
                        try {
                            val responseString = response.body()?.string()
                            if (AppConstant.IS_DEBUG) {
                                Gson().toJson(responseString)
                            }
                            // An anonymous TypeToken keeps the generic ArrayList<Notification>
                            // type, which erasure would otherwise hide from Gson.
                            val type = object : TypeToken<ArrayList<Notification>>() {}.type
                            val list = ArrayList<Notification>()
                            // A parse failure jumps to the catch below, so the adapter keeps
                            // whatever data it already had.
                            list.addAll(Gson().fromJson(responseString, type))
                            adapter.setData(list)

                        } catch (e: Exception) {
                            dialogBoxes.hideProgress()
                            e.printStackTrace()
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
