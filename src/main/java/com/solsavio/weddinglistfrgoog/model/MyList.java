/*
 * Holds one list row as the app keeps it locally: its title and status each sit beside a Delta
 * long and an Lmd long, and a set of delta counters covers the row as a whole. Apart from
 * clientDeltaSyncedWithServer, the counters' text counterparts in ListDto carry different names,
 * and order has no ListDto field at all.
 */
package com.solsavio.weddinglistfrgoog.model;

public class MyList {

    /**
     * This is a local numeric key; ListDto has no field for it and carries listGuid as its key.
     */
    private long id;
    private String myListsLinkId;
    /**
     * These four longs describe the list's sync position. They are primitives that read 0 until
     * set, and nothing here keeps them ordered relative to each other or to maxDelta.
     */
    private long currentLatestClientDelta;
    private long clientDeltaSentToServer;
    private long clientDeltaSyncedWithServer;
    private long serverDeltaAlreadySyncedWithClient;
    private long maxDelta;
    /**
     * Unlike the order of Category and ItemList, this has no Delta or Lmd, and ListDto has no
     * field for it, so it never appears in the SyncDto JSON.
     */
    private int order;
    /**
     * Besides myListsLinkId, this is the only String value here; it reads null until set.
     */
    private String title;
    private long titleDelta;
    private long titleLmd;
    private int status;
    private long statusDelta;
    private long statusLmd;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMyListsLinkId() {
        return myListsLinkId;
    }

    public void setMyListsLinkId(String myListsLinkId) {
        this.myListsLinkId = myListsLinkId;
    }

    public long getCurrentLatestClientDelta() {
        return currentLatestClientDelta;
    }

    public void setCurrentLatestClientDelta(long currentLatestClientDelta) {
        this.currentLatestClientDelta = currentLatestClientDelta;
    }

    public void setClientDeltaSentToServer(long clientDeltaSentToServer) {
        this.clientDeltaSentToServer = clientDeltaSentToServer;
    }

    public long getClientDeltaSyncedWithServer() {
        return clientDeltaSyncedWithServer;
    }

    public void setClientDeltaSyncedWithServer(long clientDeltaSyncedWithServer) {
        this.clientDeltaSyncedWithServer = clientDeltaSyncedWithServer;
    }

    public long getServerDeltaAlreadySyncedWithClient() {
        return serverDeltaAlreadySyncedWithClient;
    }

    public void setServerDeltaAlreadySyncedWithClient(long serverDeltaAlreadySyncedWithClient) {
        this.serverDeltaAlreadySyncedWithClient = serverDeltaAlreadySyncedWithClient;
    }

    public long getMaxDelta() {
        return maxDelta;
    }

    public void setMaxDelta(long maxDelta) {
        this.maxDelta = maxDelta;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTitleDelta() {
        return titleDelta;
    }

    public void setTitleDelta(long titleDelta) {
        this.titleDelta = titleDelta;
    }

    public long getTitleLmd() {
        return titleLmd;
    }

    public void setTitleLmd(long titleLmd) {
        this.titleLmd = titleLmd;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getStatusDelta() {
        return statusDelta;
    }

    public void setStatusDelta(long statusDelta) {
        this.statusDelta = statusDelta;
    }

    public long getStatusLmd() {
        return statusLmd;
    }

    public void setStatusLmd(long statusLmd) {
        this.statusLmd = statusLmd;
    }
}
