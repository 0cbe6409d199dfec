package com.fentalia.meikangpatient.adapter;

/**
 * Supplies items to a wheel selector by index; indexOf maps an item back to its index.
 */
public interface WheelAdapter<T> {
    /**
     * 获得给索引（index）指定的项
     *
     * @param index the item index
     * @return the wheel item text or null
     */
    T getItem(int index);

    /**
     * 获得项的数目
     *
     * @return the items count
     */
    int getItemsCount();

    /**
     * 返回指定元素的索引
     */
    int indexOf(T item);
}
