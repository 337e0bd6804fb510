/*
 * Stand-in for Amazon in-app purchasing v1's SubscriptionPeriod, which no registry serves: when a
 * subscription started and (null while it runs) ended.
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {
    private final Date startDate;
    private final Date endDate;

    SubscriptionPeriod(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
