/*
 * Request-scoped bean that the request filters stamp with a start time through init. When the
 * container destroys it at the end of the request, it logs the elapsed milliseconds at debug
 * level.
 */
package com.tordevel.dti.lib.chassis.filters;

import com.tordevel.dti.lib.chassis.utils.Resources;
import com.tordevel.dti.lib.logger.SatelitalesLogger;

import java.io.Serializable;

import javax.annotation.PreDestroy;
import javax.enterprise.context.RequestScoped;

@RequestScoped
public class TransactionDataContext implements Serializable {


    /**
     * This Resources is created with new, so its injected color field stays null and the logger
     * falls back to green.
     */
    private SatelitalesLogger logger = new Resources().produceSatelitalesLogger(TransactionDataContext.class);

    private Long initTime;

    public void init() {
        initTime = System.currentTimeMillis();
    }

    @PreDestroy
    private void onDestroy() {
        long finishTime = System.currentTimeMillis();
        long diff = finishTime - initTime;
        logger.debug("Finish request in time: " + diff);
    }
}
