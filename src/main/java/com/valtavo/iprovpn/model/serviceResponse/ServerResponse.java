package com.valtavo.iprovpn.model.serviceResponse;

import com.google.gson.annotations.SerializedName;
import com.valtavo.iprovpn.model.Server;

import java.util.List;

/**
 * Reply of the server-list endpoints: error 0 means success, servers the list.
 */
public class ServerResponse {

    /**
     * This is boxed, so it is null when the field is absent.
     */
    @SerializedName("error")
    private Integer error;

    /**
     * This is null, not an empty list, when the reply has no servers field.
     */
    @SerializedName("servers")
    private List<Server> servers;

    public Integer getError() {
        return error;
    }

    public List<Server> getServers() {
        return servers;
    }
}
