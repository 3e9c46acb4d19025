/*
 * Gson model of one service type: id, name and map marker image URL.
 */
package com.zalbenor.usuarios.data.network.model;

public class Service {
    private Integer id;
    private String name;
    private String marker;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMarker() {
        return marker;
    }
}
