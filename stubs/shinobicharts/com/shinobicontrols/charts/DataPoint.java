/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

public class DataPoint<Tx, Ty> implements Data<Tx, Ty> {
    private final Tx x;
    private final Ty y;

    public DataPoint(Tx x, Ty y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public Tx getX() {
        return x;
    }

    @Override
    public Ty getY() {
        return y;
    }
}
