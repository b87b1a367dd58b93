/*
 * Stores the state shared by every clipboard entry. The three subclasses add no members, so only
 * the runtime class tells a list from a category or an item.
 */
package com.solsavio.weddinglistfrgoog.model;

import android.content.Context;

// The fields that the three kinds of clipboard entry share.
public abstract class Pasteable implements IPasteable {

    private long id;
    private String name;
    /**
     * This reads 0 until set, which is neither the copy value nor the move value.
     */
    private int copyOrMove;
    private Context context;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getCopyOrMove() {
        return copyOrMove;
    }

    @Override
    public void setCopyOrMove(int copyOrMove) {
        this.copyOrMove = copyOrMove;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }
}
