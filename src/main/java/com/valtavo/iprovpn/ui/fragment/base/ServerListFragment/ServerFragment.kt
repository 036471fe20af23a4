/*
 * Shows the servers for the protocol stored in the session as a searchable list and passes the
 * chosen server back to the home screen. Setup fills serverList from the session's cached list
 * when there is one, otherwise from a network request; both paths go through
 * filterAndSortServerList. Typing in the search box builds searchedList and swaps in a new adapter
 * over it, and clearing the box swaps back to serverList. Item and star clicks arrive from the
 * adapter as positions, and both handlers pick which list to index by whether searchedList is
 * non-empty. A star click sends a favourite toggle and, once the server confirms it, flips the
 * flag on the shown item and in the cached list.
 */
package com.valtavo.iprovpn.ui.fragment.base.ServerListFragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.model.Server
import com.valtavo.iprovpn.model.serviceResponse.BasicResponse
import com.valtavo.iprovpn.model.serviceResponse.ServerResponse
import com.valtavo.iprovpn.repository.RetrofitUtils.NetworkUtils
import com.valtavo.iprovpn.ui.activity.HomeActivity
import com.valtavo.iprovpn.ui.adapter.ServerListAdapter
import com.valtavo.iprovpn.ui.fragment.base.homeFragments.HomeFragment
import com.valtavo.iprovpn.utils.AppConstant
import com.valtavo.iprovpn.utils.DialogsBox
import com.valtavo.iprovpn.utils.SessionManager
import kotlinx.android.synthetic.main.fragment_server.view.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServerFragment : Fragment(), ServerListAdapter.OnClickListener {

    private val logtag="ServerFragment"
    /**
     * Holds only servers of the selected protocol, sorted by name. The first adapter wraps this
     * same list, so appending to it and then calling notifyDataSetChanged updates the view.
     */
    lateinit var serverList: ArrayList<Server>
    /**
     * Non-empty only while a search has matches. onItemClicked and networkSetFavUnfav use its size
     * to decide which list a position refers to.
     */
    var searchedList: ArrayList<Server>? = null
    /**
     * Replaced on every change to the search text, so callers read the field when they need it
     * instead of keeping a reference.
     */
    lateinit var serverListAdapter: ServerListAdapter
    lateinit var dialogBoxes: DialogsBox
    lateinit var sessionManager: SessionManager
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.fragment_server, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both calls reach the views through view!!, which is set only after onCreateView has
        // returned, so they run here.
        initActionbar()
        init()
    }

    private fun init() {
        dialogBoxes= DialogsBox()
        serverList= ArrayList()
        // The adapter is built over the still-empty list so that the cached or network data can be
        // added to it later.
        serverListAdapter= ServerListAdapter(serverList)
        serverListAdapter.setOnClickListner(this)
        view!!.rvList.layoutManager=LinearLayoutManager(context)
        view!!.rvList.adapter=serverListAdapter
        sessionManager= SessionManager(context)
        // A cached list skips the request, but it is still passed through the protocol filter
        // before it is shown.
        if(sessionManager.serverList!=null){
            filterAndSortServerList(sessionManager.serverList as ArrayList<Server>)
            serverListAdapter.notifyDataSetChanged()
        }else{
            networkGetServersList()
        }

        searchedList=  ArrayList()
        view!!.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Each name is tested case-insensitively for containing the typed text.
                // Regex.escape quotes the text, so characters such as '.' or '(' match literally.
                // For example, "de" matches "Frankfurt DE".
                if (charSequence.isNotEmpty()) {
                    searchedList?.clear()
                    for (server in serverList) {
                            if (server.name.replace("\\r\\n|\\r|\\n", "").matches("(?i)(.*)${Regex.escape(charSequence.toString())}(.*)".toRegex())) {
                                searchedList?.add(server)
                        }
                    }
                    // A new adapter has no click listener, so the listener is set again before the
                    // adapter is attached.
                    view!!.rvList.adapter=null
                    serverListAdapter= ServerListAdapter(searchedList)
                    serverListAdapter.setOnClickListner(this@ServerFragment)
                    view!!.rvList.adapter=serverListAdapter
                    serverListAdapter.notifyDataSetChanged()
                } else {
                    // Emptying searchedList here is what makes the click handlers index serverList
                    // again.
                    searchedList?.clear()
                    view!!.rvList.adapter=null
                    serverListAdapter= ServerListAdapter(serverList)
                    serverListAdapter.setOnClickListner(this@ServerFragment)
                    view!!.rvList.adapter=serverListAdapter
                    serverListAdapter.notifyDataSetChanged()
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })

    }

    private fun initActionbar() {
        // Closing depends on the parent being a HomeFragment, which removes this fragment.
        view!!.ivBack.setOnClickListener {
            (parentFragment as HomeFragment).removeFragment(this)
        }
    }

    override fun onItemClicked(position: Int) {
        try {
            // While a search has results, the clicked position indexes searchedList. Otherwise it
            // indexes the full serverList (clearing the search empties searchedList).
            val server= if(searchedList!=null && searchedList!!.size> 0){
                searchedList!![position]
            } else{
                serverList[position]
            }
            // Any exception, such as an out-of-range position, is caught and printed, so the
            // fragment still closes below.
            SessionManager(context).serverObject=server
            (activity as HomeActivity).homeActivityActionsListener?.setServerDetails(server)
        }catch (e:Exception){
            e.printStackTrace()
        }
        // Closes through the same back-button path that initActionbar set up.
        view!!.ivBack.performClick()
    }

    override fun onStarClicked(position: Int) {
        networkSetFavUnfav(position)
    }

    private fun filterAndSortServerList(servers: ArrayList<Server>) {
        // Sorts the passed list in place and then appends the matches to serverList without
        // clearing it first. String.compareTo is case-sensitive, so "Zurich" sorts before
        // "berlin".
        val selectedProtocol=sessionManager.selectedProtocol
        servers.sortWith(Comparator { server1, server2 -> server1.name.compareTo(server2.name) })
        for(server in servers){
            // The protocol comparison ignores case, so "OpenVPN" matches "openvpn".
            if(server.protocol.equals(selectedProtocol,true)){
                serverList.add(server)
            }
        }

    }

    private fun networkGetServersList() {

        val bearerToken="Bearer "+SessionManager(context).token

        // Every path in both callbacks calls hideProgress, so the dialog shown here is always
        // dismissed.
        dialogBoxes.showProgress(activity,"", R.string.loading)

        try{

            val protocol=sessionManager.selectedProtocol

            // The path ends in the lower-cased protocol, so "UDP" requests the "udp" list.
            val apiendpoint="https://api.vpnservice.example/v1/servers/${protocol.toLowerCase()}"

            NetworkUtils.getAPIService().getServerList(apiendpoint,"android",bearerToken).enqueue(object : Callback<ServerResponse> {
                override fun onFailure(call: Call<ServerResponse?>, t: Throwable) {
                    Log.e(logtag,"failure: "+t.message)
                    dialogBoxes.hideProgress()
                }

                override fun onResponse(call: Call<ServerResponse?>, response: Response<ServerResponse?>) {
                    val body = response.body()
                    try {
                        // Debug logging only: the body is turned back into JSON with Gson and
                        // printed with an indent of 4. JSON errors are caught separately, so
                        // logging cannot stop the processing below.
                        if (AppConstant.IS_DEBUG) {
                            val gson = Gson()
                            val json = gson.toJson(body)
                            try {
                                val jsonObject = JSONObject(json)
                                Log.d(logtag,"jsonObject: " +jsonObject.toString(4))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        // An error value of 0 means success. An empty body makes body!! throw, and
                        // the outer catch then hides the progress dialog.
                        if (body!!.error!=null && body.error== 0) {
                            dialogBoxes.hideProgress()
                            filterAndSortServerList(body.servers as ArrayList<Server>)
                            serverListAdapter.notifyDataSetChanged()
                            // Only a non-empty list is cached, so after an empty response the next
                            // opening of the screen sends the request again.
                            if(body.servers.size>0)
                                sessionManager.serverList=body.servers
                        }else{
                            dialogBoxes.hideProgress()
                        }
                    } catch (e: Exception) {
                        dialogBoxes.hideProgress()
                        e.printStackTrace()
                    }
                }


            })
        }catch (e:Exception){
            e.printStackTrace()
        }

    }


    private fun networkSetFavUnfav(position: Int) {
        // The position is that of the list shown, as in onItemClicked.
        val server= if(searchedList!=null && searchedList!!.size> 0) searchedList!![position] else serverList[position]
        val bearerToken="Bearer "+SessionManager(context).token

        dialogBoxes.showProgress(activity,"", R.string.loading)

        try{

            // The server id is sent as a string, and the server itself decides the new state; the
            // client only flips its local copy.
            NetworkUtils.getAPIService().setFavUnfav("android",bearerToken,server.id.toString()).enqueue(object : Callback<BasicResponse> {
                override fun onFailure(call: Call<BasicResponse?>, t: Throwable) {
                    Log.e(logtag,"failure: "+t.message)
                    dialogBoxes.hideProgress()
                }

                override fun onResponse(call: Call<BasicResponse?>, response: Response<BasicResponse?>) {
                    val body = response.body()
                    if (AppConstant.IS_DEBUG) {
                        val gson = Gson()
                        val json = gson.toJson(body)
                        try {
                            val jsonObject = JSONObject(json)
                            Log.d(logtag,"jsonObject: " +jsonObject.toString(4))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    if (body!=null && body.error !=null && body.error== 0) {
                        dialogBoxes.hideProgress()
                        // The flag is flipped only after the server confirms the change.
                        // notifyItemChanged uses the same position, which refers to the list
                        // currently shown.
                        server.isFavourited= !server.isFavourited
                        serverListAdapter.notifyItemChanged(position)
                        // The cached entry is found by name and protocol rather than by id. Only
                        // the first match is flipped.
                        val cachedServers=sessionManager.serverList
                        if(cachedServers!=null){
                            val protocol=sessionManager.selectedProtocol
                            for(i in 0 until cachedServers.size){
                                if(cachedServers[i].name==server.name && cachedServers[i].protocol.equals(protocol,true)){
                                    cachedServers[i].isFavourited= !cachedServers[i].isFavourited
                                    break
                                }
                            }
                            // The list is written back so that the next opening of the screen,
                            // which reads the cache, shows the same favourite state.
                            sessionManager.serverList=cachedServers
                        }
                    }else{
                        dialogBoxes.hideProgress()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



}
