/*
 * Stand-in for the ShinobiCharts library (com.shinobicontrols.charts), which no registry serves.
 * Only the classes and members the app calls; it keeps what it is given and draws a plain shape.
 */
package com.shinobicontrols.charts;

import java.text.DateFormat;
import java.util.Date;

public class DateTimeAxis extends Axis<Date> {
    private DateFrequency majorTickFrequency;
    private DateFrequency minorTickFrequency;
    private DateFormat labelFormat;

    public void setDefaultRange(DateRange range) {
        defaultRange = range;
    }

    public boolean requestCurrentDisplayedRange(Date minimum, Date maximum) {
        displayedRange = new DateRange(minimum, maximum);
        return true;
    }

    public void setMajorTickFrequency(DateFrequency frequency) {
        majorTickFrequency = frequency;
    }

    public void setMinorTickFrequency(DateFrequency frequency) {
        minorTickFrequency = frequency;
    }

    public void setLabelFormat(DateFormat format) {
        labelFormat = format;
    }
}
