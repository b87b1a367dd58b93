package com.solsavio.weddinglistfrgoog.model;

import android.content.Context;

// What DBHelper.getPasteable finds on the copy/move clipboard: a list, a category or an item.
public interface IPasteable {

    long getId();

    void setId(long id);

    String getName();

    void setName(String name);

    // 1 copy, 2 move
    int getCopyOrMove();

    void setCopyOrMove(int copyOrMove);

    void setContext(Context context);
}
