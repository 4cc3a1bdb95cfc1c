/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

import java.util.ArrayList;
import java.util.List;

/** The ordered points of a series. */
public abstract class DataAdapter<Tx, Ty> {
    private final List<Data<Tx, Ty>> items = new ArrayList<Data<Tx, Ty>>();

    public boolean add(Data<Tx, Ty> item) {
        return items.add(item);
    }

    public Data<Tx, Ty> get(int index) {
        return items.get(index);
    }

    public Data<Tx, Ty> set(int index, Data<Tx, Ty> item) {
        return items.set(index, item);
    }

    public int size() {
        return items.size();
    }
}
