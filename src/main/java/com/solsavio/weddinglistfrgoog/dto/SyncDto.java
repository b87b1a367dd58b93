package com.solsavio.weddinglistfrgoog.dto;

import com.google.gson.Gson;
import java.util.List;

// The change set exchanged with the sync server as JSON; the field names are the JSON keys.
public class SyncDto {

    private String syncStatus;
    private List<ListDto> myLists;

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public List<ListDto> getMyLists() {
        return myLists;
    }

    public void setMyLists(List<ListDto> myLists) {
        this.myLists = myLists;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    // Fills this object from the JSON, since the caller reads it afterwards.
    public void fromJson(String json) {
        SyncDto parsed = new Gson().fromJson(json, SyncDto.class);
        this.syncStatus = parsed.syncStatus;
        this.myLists = parsed.myLists;
    }
}
