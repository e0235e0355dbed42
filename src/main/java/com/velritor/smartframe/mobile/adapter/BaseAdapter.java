/*
 * Abstract list adapter that answers count, item and id straight from the list it was given and
 * leaves getView to subclasses, which build their rows with the protected context and the inflate
 * helper.
 */
package com.velritor.smartframe.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * List adapter over the caller's own list (not a copy): the caller changes its list and then
 * calls notifyDataSetChanged().
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

    protected Context context;
    private List<T> list;

    public BaseAdapter(Context context, List<T> list) {
        this.context = context;
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }

    public void addAll(List<T> items) {
        // Adds to the shared list without redrawing; the caller still has to call
        // notifyDataSetChanged() afterwards.
        list.addAll(items);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the row position, so ids move when items are inserted or removed ahead of
        // a row.
        return position;
    }

    protected View inflate(int layoutRes, ViewGroup root) {
        // With a non-null root, LayoutInflater attaches the new view to root and returns root
        // itself, so getView should pass null here.
        return LayoutInflater.from(context).inflate(layoutRes, root);
    }
}
