package com.valtavo.iprovpn.model.serviceResponse;

import com.google.gson.annotations.SerializedName;
import com.valtavo.iprovpn.model.Server;

/**
 * Reply of the smart-server endpoint: error 0 means success, servers the one recommended server.
 */
public class SmartServerResponse {

    @SerializedName("error")
    private Integer error;

    /**
     * This is a single Server object. If the reply sends an array here, Gson fails with a syntax
     * error.
     */
    @SerializedName("servers")
    private Server servers;

    public Integer getError() {
        return error;
    }

    public Server getServers() {
        return servers;
    }
}
