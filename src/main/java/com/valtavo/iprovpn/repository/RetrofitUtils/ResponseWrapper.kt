/*
 * Gson-mapped envelope of a server reply, holding a status flag, data payload, message and result
 * code, plus a throwable for failed calls.
 */
package com.valtavo.iprovpn.repository.RetrofitUtils

import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResponseWrapper(response: String) {
    @SerializedName("status")
    @Expose
    var status = false

    @SerializedName("data")
    @Expose
    lateinit var data: JsonElement

    @SerializedName("message")
    @Expose
    lateinit var message: String

    @SerializedName("resCode")
    @Expose
    var resCode = 0
    var throwable: Throwable? = null

    /**
     * The failure constructor leaves data and message unset, so reading either one throws
     * UninitializedPropertyAccessException.
     */
    constructor(throwable: Throwable?) : this("") {
        this.throwable = throwable
    }
}
