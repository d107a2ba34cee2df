/*
 * Contract for a paged list: callers call loadMore, then read length, getItem and the flags when
 * notifyChanges fires.
 */
package com.caldatia;

public interface DataLoader<T> {
    interface DataLoaderCallback<T> {
        void notifyChanges(DataLoader<T> dataLoader);
    }

    void setCallback(DataLoaderCallback<T> callback);

    int length();

    boolean mayHaveMore();

    boolean hasLoadingError();

    T getItem(int index);

    void loadMore();
}
