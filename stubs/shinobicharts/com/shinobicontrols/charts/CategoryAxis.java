/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

/** An axis of text categories (the data points' X values), in the order plotted. */
public class CategoryAxis extends Axis<String> {
}
