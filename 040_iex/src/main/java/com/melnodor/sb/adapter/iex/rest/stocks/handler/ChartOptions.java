/*
 * Holds the optional settings for one chart request; every field is boxed so that null can mean
 * "not set", and ChartHandler checks each one for null before using it.
 */
package com.melnodor.sb.adapter.iex.rest.stocks.handler;

import com.melnodor.sb.Timestamp;

/**
 * Wrapper object for chart request parameters
 */
public class ChartOptions
{
    private String range;
    private Timestamp date;
    private Boolean reset;
    private Boolean simplify;
    private Integer interval;
    private Boolean changeFromClose;
    private Integer last;

    /**
     * Arguments are stored in the order range, date, reset, simplify, interval, changeFromClose,
     * last; several share a type, so swapping two Booleans or the two Integers still compiles.
     */
    public ChartOptions(String range, Timestamp date, Boolean reset, Boolean simplify, Integer interval, Boolean changeFromClose,
            Integer last)
    {
        this.range = range;
        this.date = date;
        this.reset = reset;
        this.simplify = simplify;
        this.interval = interval;
        this.changeFromClose = changeFromClose;
        this.last = last;
    }

    /**
     * @return range
     */
    public String getRange()
    {
        return range;
    }

    /**
     * @return date
     */
    public Timestamp getDate()
    {
        return date;
    }

    /**
     * @return reset
     */
    public Boolean getReset()
    {
        return reset;
    }

    /**
     * @return simplify
     */
    public Boolean getSimplify()
    {
        return simplify;
    }

    /**
     * @return interval
     */
    public Integer getInterval()
    {
        return interval;
    }

    /**
     * @return changeFromClose
     */
    public Boolean getChangeFromClose()
    {
        return changeFromClose;
    }

    /**
     * @return last
     */
    public Integer getLast()
    {
        return last;
    }
}
