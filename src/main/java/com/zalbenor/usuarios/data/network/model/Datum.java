/*
 * Gson model of one trip: its id and booking code, status, addresses and dates, and the user it
 * belongs to.
 */
package com.zalbenor.usuarios.data.network.model;

import com.google.gson.annotations.SerializedName;

public class Datum {
    private Integer id;
    @SerializedName("booking_id")
    private String bookingId;
    private String status;
    @SerializedName("s_address")
    private String sAddress;
    @SerializedName("d_address")
    private String dAddress;
    @SerializedName("schedule_at")
    private String scheduleAt;
    @SerializedName("finished_at")
    private String finishedAt;
    /**
     * user is the only field with a setter, so it can be attached after parsing.
     */
    private User user;

    public Integer getId() {
        return id;
    }

    public String getBookingId() {
        return bookingId;
    }

    public String getStatus() {
        return status;
    }

    public String getSAddress() {
        return sAddress;
    }

    public String getDAddress() {
        return dAddress;
    }

    public String getScheduleAt() {
        return scheduleAt;
    }

    public String getFinishedAt() {
        return finishedAt;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
