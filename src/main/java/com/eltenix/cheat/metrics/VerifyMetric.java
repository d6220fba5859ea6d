package com.eltenix.cheat.metrics;

import com.eltenix.core.data.metrics.Metric;

/**
 * A purchase to verify: its receipt, the store's signature of it, and the app's public key.
 */
public class VerifyMetric extends Metric {
    private static final long serialVersionUID = 1L;

    public VerifyMetric(String receipt, String signature, String publicKey) {
        super("Verify Payment", "vp");
        addParameter("receipt", receipt);
        addParameter("signature", signature);
        addParameter("publicKey", publicKey);
    }
}
