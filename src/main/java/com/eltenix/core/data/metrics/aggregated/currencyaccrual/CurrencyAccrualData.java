package com.eltenix.core.data.metrics.aggregated.currencyaccrual;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

/**
 * One accrual amount, when it was made, and how many equal accruals it stands for.
 */
public class CurrencyAccrualData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final float amount;
    private final long timestamp;
    private int count = 1;

    public CurrencyAccrualData(float amount) {
        this.amount = amount;
        this.timestamp = DeviceUtils.getCurrentUnixTime();
    }

    public float getAmount() {
        return amount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        count++;
    }
}
