/*
 * Shows the user's favourite servers for the currently selected protocol and lets them pick one or
 * remove it from favourites. When the view is created, init builds the list and adapter and then
 * fetches favourites from the API. The response is sorted by name, filtered by protocol and
 * appended to favList, which the adapter shares. A star tap sends a toggle request; on success it
 * flips the flag, mirrors it in the cached server list held by SessionManager, and removes the
 * row. A row tap stores the server in the session and switches the bottom navigation to the home
 * tab.
 */
package com.valtavo.iprovpn.ui.fragment.base.homeFragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.model.Server
import com.valtavo.iprovpn.model.serviceResponse.BasicResponse
import com.valtavo.iprovpn.model.serviceResponse.ServerResponse
import com.valtavo.iprovpn.repository.RetrofitUtils.NetworkUtils
import com.valtavo.iprovpn.ui.activity.HomeActivity
import com.valtavo.iprovpn.ui.adapter.FavListAdapter
import com.valtavo.iprovpn.utils.AppConstant
import com.valtavo.iprovpn.utils.DialogsBox
import com.valtavo.iprovpn.utils.SessionManager
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FavouriteFragment : Fragment(), FavListAdapter.OnClickListener {

  private val TAG = "ttt FavouriteFragment"

  /**
   * These lateinit fields are assigned only in init, so touching them before onViewCreated throws
   * UninitializedPropertyAccessException.
   */
  lateinit var dialogBoxes: DialogsBox
  lateinit var favList: ArrayList<Server>
  lateinit var favListAdapter: FavListAdapter
  lateinit var sessionManager: SessionManager

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_favorites, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    init()
  }

  private fun init() {
    dialogBoxes = DialogsBox()
    sessionManager = SessionManager(context)
    favList = ArrayList()
    // The adapter holds this same favList instance, so adding or removing items and then calling a
    // notify method is what updates the RecyclerView.
    favListAdapter = FavListAdapter(favList)
    favListAdapter.setOnClickListener(this)
    requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(context)
    requireView().findViewById<RecyclerView>(R.id.rvList).adapter = favListAdapter
    networkGetServersList()
  }

  override fun onItemClicked(position: Int) {
    // Stores the tapped server as the session's chosen server, then selecting the home item
    // switches tabs; the cast requires the host activity to be HomeActivity.
    SessionManager(context).serverObject = favList[position]
    (activity as HomeActivity).findViewById<BottomNavigationView>(R.id.bottomMenu).selectedItemId = R.id.ivHome
  }

  override fun onStarClicked(position: Int) {
    networkSetFavUnfav(position)
  }

  private fun networkSetFavUnfav(position: Int) {

    val server = favList[position]
    // The API calls take the session token with a "Bearer " prefix.
    val bearerToken: String = "Bearer " + SessionManager(context).token

    dialogBoxes.showProgress(activity, "", R.string.loading)
    // Only the token's length is logged, never its value.
    if (AppConstant.IS_DEBUG) Log.d(TAG, "token length: " + bearerToken.length)
    try {
      NetworkUtils.getAPIService().setFavUnfav("android", bearerToken, server.id.toString())
          .enqueue(object : Callback<BasicResponse> {
            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
              Log.e(TAG, "failure: " + t.message)
              dialogBoxes.hideProgress()
            }

            override fun onResponse(
              call: Call<BasicResponse>,
              response: Response<BasicResponse>
            ) {


              val basicResponse = response.body()

              if (AppConstant.IS_DEBUG) {
                // Gson serializes the body and JSONObject reparses it just to pretty-print it with
                // a 4-space indent. A null body serializes to "null", which JSONObject rejects
                // with the JSONException caught below.
                val jsonString = Gson().toJson(basicResponse)
                try {
                  val jsonObject = JSONObject(jsonString)
                  Log.d(TAG, "jsonObject: " + jsonObject.toString(4))
                } catch (e: JSONException) {
                  e.printStackTrace()
                }
              }

              // Only an error code of exactly 0 counts as success. A null body (an HTTP error
              // status) or a null code is treated as a failure and just closes the progress dialog.
              if (basicResponse != null && basicResponse.error != null && basicResponse.error == 0) {
                dialogBoxes.hideProgress()
                // Flips the flag on the in-memory item; the row is removed next, so this matters
                // only to other holders of this object.
                server.isFavourited = !server.isFavourited

                // Mirror the change in the cached server list for the selected protocol
                val serverList = sessionManager.serverList
                if (serverList != null) {
                  val selectedProtocol = sessionManager.selectedProtocol
                  // Matches on name and on protocol ignoring case, so "TCP" matches "tcp". The
                  // break means only the first match is flipped.
                  for (i in serverList.indices) {
                    if (serverList[i].name == server.name &&
                        serverList[i].protocol.equals(selectedProtocol, true)) {
                      serverList[i].isFavourited = !serverList[i].isFavourited
                      break
                    }
                  }
                  // Writes the edited list back to the session so that other screens reading
                  // serverList see the new favourite state.
                  sessionManager.serverList = serverList
                }

                // Removes the server object and animates out the row at the position captured when
                // the star was tapped.
                favList.remove(server)
                favListAdapter.notifyItemRemoved(position)

              } else {
                dialogBoxes.hideProgress()
              }
            }
          })
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  private fun networkGetServersList() {

    val bearerToken: String = "Bearer " + SessionManager(context).token

    dialogBoxes.showProgress(activity, "", R.string.loading)
    if (AppConstant.IS_DEBUG) Log.d(TAG, "token length: " + bearerToken.length)
    try {
      NetworkUtils.getAPIService().getFavouriteServerList("android", bearerToken)
          .enqueue(object : Callback<ServerResponse> {
            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
              Log.e(TAG, "failure: " + t.message)
              t.printStackTrace()
              dialogBoxes.hideProgress()
            }

            override fun onResponse(
              call: Call<ServerResponse>,
              response: Response<ServerResponse>
            ) {
              val body = response.body()
              try {
                // The dialog is hidden before the debug logging, so a JSONException there cannot
                // leave it showing.
                dialogBoxes.hideProgress()
                if (AppConstant.IS_DEBUG) {
                  val jsonString = Gson().toJson(body)
                  Log.d("ttt FavoriteFragment", "jsonObject: " + JSONObject(jsonString).toString(4))
                }

                // A null body (an HTTP error status) shows nothing, as a failure does.
                val serverResponse = body ?: return
                if (serverResponse.error != null && serverResponse.error == 0) {
                  val selectedProtocol = sessionManager.selectedProtocol
                  // Sorts in place with case-sensitive String.compareTo, so uppercase names come
                  // first: "Zurich" sorts before "amsterdam".
                  serverResponse.servers.sortWith { o1, o2 -> o1.name.compareTo(o2.name) }
                  for (server in serverResponse.servers) {
                    // Keeps only servers whose protocol equals the selected one, ignoring case.
                    if (server.protocol.equals(selectedProtocol, true))
                      favList.add(server)
                  }
                  // Rows are appended in bulk, so the whole list is refreshed. favList is never
                  // cleared, so calling this request twice would duplicate rows.
                  favListAdapter.notifyDataSetChanged()
                }
              } catch (e: JSONException) {
                e.printStackTrace()
              }

            }
          })
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

}
