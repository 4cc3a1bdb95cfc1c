/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

/** A tick interval: an amount of a time unit. */
public class DateFrequency {
    public enum Denomination {
        HOURS, DAYS
    }

    private final int amount;
    private final Denomination denomination;

    public DateFrequency(int amount, Denomination denomination) {
        this.amount = amount;
        this.denomination = denomination;
    }
}
