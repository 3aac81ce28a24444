/*
 * Lets DiffUtil compare two Couchbase Lite query results row by row: rows are the same item when
 * their document IDs match, and have the same contents when their sequence numbers match.
 */
package com.evmero.agcampo;

import android.support.v7.util.DiffUtil;

import com.couchbase.lite.QueryEnumerator;

class MyDiffCallback extends DiffUtil.Callback {
    private final QueryEnumerator newEnum;
    private final QueryEnumerator oldEnum;

    public MyDiffCallback(QueryEnumerator oldEnum, QueryEnumerator newEnum) {
        this.oldEnum = oldEnum;
        this.newEnum = newEnum;
    }

    @Override
    public int getOldListSize() {
        return oldEnum.getCount();
    }

    @Override
    public int getNewListSize() {
        return newEnum.getCount();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        try {
            return oldEnum.getRow(oldItemPosition).getDocumentId().equals(newEnum.getRow(newItemPosition).getDocumentId());
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        try {
            // A document change gives it a new sequence number, so equal numbers mean unchanged
            // content; failures count as changed.
            return (oldEnum.getRow(oldItemPosition).getSequenceNumber() ==
                    newEnum.getRow(newItemPosition).getSequenceNumber());
        } catch (Exception ex) {
            return false;
        }
    }

}
