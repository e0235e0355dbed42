package com.velritor.smartframe.mobile.view.wheel;

import com.velritor.smartframe.mobile.view.sortlistview.CityModel;

/**
 * Wheel items from an array; each row shows the item's toString().
 */
public class ArrayWheelAdapter<T> {

    private final T[] items;

    /**
     * @param length the callers pass the item count; it is not needed here
     */
    public ArrayWheelAdapter(T[] items, int length) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    /**
     * Returns null outside 0..count-1 instead of throwing, unlike getObjectItem.
     */
    public String getItem(int index) {
        return index >= 0 && index < items.length ? String.valueOf(items[index]) : null;
    }

    public T getObjectItem(int index) {
        return items[index];
    }

    /**
     * Index of the area with this id, or 0 when there is none, so the result is always a valid item.
     */
    public int getIndex(int id) {
        for (int i = 0; i < items.length; i++) {
            // Items of any other type never match, so for them the result is always 0.
            if (items[i] instanceof CityModel.AreaModel && ((CityModel.AreaModel) items[i]).getId() == id) {
                return i;
            }
        }
        // An empty array also gives 0, though there is no item there.
        return 0;
    }
}
