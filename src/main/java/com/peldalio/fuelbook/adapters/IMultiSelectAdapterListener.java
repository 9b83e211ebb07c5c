/*
 * Callback a multi-select list uses to tell its host that the selection reached the adapter's
 * limit.
 */
package com.peldalio.fuelbook.adapters;

public interface IMultiSelectAdapterListener
    {
    public void selectThresholdReached();
    }
