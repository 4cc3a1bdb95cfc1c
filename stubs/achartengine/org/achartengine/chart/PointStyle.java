/*
 * Stand-in for achartengine's org.achartengine.chart.PointStyle (no registry here serves
 * achartengine): the point shapes the graph boards ask for.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
