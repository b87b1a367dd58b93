/*
 * Holds one user entry of a list as the app keeps it locally, with numbers where UserListDto has
 * text. Order, ownerStatus, status and appId each sit beside a Delta long and an Lmd long, emailId
 * and myListsLinkId have neither, and the row carries one maxDelta.
 */
package com.solsavio.weddinglistfrgoog.model;

public class UserList {

    /**
     * This is a local numeric key; UserListDto has no such field.
     */
    private long id;
    /**
     * No Delta or Lmd tracks this field, and UserListDto carries it as its one field without an
     * Lmd partner.
     */
    private String emailId;
    /**
     * Links the entry to its list by text. UserListDto has no such field because it is nested
     * inside the ListDto of its list.
     */
    private String myListsLinkId;
    private long maxDelta;
    private int order;
    private long orderDelta;
    private long orderLmd;
    /**
     * ownerStatus, status and appId are ints here and text in UserListDto. All read 0 until set,
     * and this class gives 0 no meaning of its own.
     */
    private int ownerStatus;
    private long ownerStatusDelta;
    private long ownerStatusLmd;
    private int status;
    private long statusDelta;
    private long statusLmd;
    /**
     * This is a numeric app identifier with its own Delta and Lmd, so it is tracked like order and
     * status.
     */
    private int appId;
    private long appIdDelta;
    private long appIdLmd;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public void setMyListsLinkId(String myListsLinkId) {
        this.myListsLinkId = myListsLinkId;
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

    public long getOrderDelta() {
        return orderDelta;
    }

    public void setOrderDelta(long orderDelta) {
        this.orderDelta = orderDelta;
    }

    public long getOrderLmd() {
        return orderLmd;
    }

    public void setOrderLmd(long orderLmd) {
        this.orderLmd = orderLmd;
    }

    public int getOwnerStatus() {
        return ownerStatus;
    }

    public void setOwnerStatus(int ownerStatus) {
        this.ownerStatus = ownerStatus;
    }

    public long getOwnerStatusDelta() {
        return ownerStatusDelta;
    }

    public void setOwnerStatusDelta(long ownerStatusDelta) {
        this.ownerStatusDelta = ownerStatusDelta;
    }

    public long getOwnerStatusLmd() {
        return ownerStatusLmd;
    }

    public void setOwnerStatusLmd(long ownerStatusLmd) {
        this.ownerStatusLmd = ownerStatusLmd;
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

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public long getAppIdDelta() {
        return appIdDelta;
    }

    public void setAppIdDelta(long appIdDelta) {
        this.appIdDelta = appIdDelta;
    }

    public long getAppIdLmd() {
        return appIdLmd;
    }

    public void setAppIdLmd(long appIdLmd) {
        this.appIdLmd = appIdLmd;
    }
}
