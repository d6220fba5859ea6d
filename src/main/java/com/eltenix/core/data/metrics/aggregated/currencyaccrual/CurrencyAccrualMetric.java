/*
 * Aggregates currency accruals as a map from currency name to a list of accrual records. addEntry
 * folds another metric's records into this one, counting a repeat of the same amount and timestamp
 * instead of storing it twice. size totals the records across all currencies, and toJSON writes
 * one object per currency holding its records. The amount-taking constructor is the one that
 * creates the map, and size, addEntry and toJSON all read it.
 */
package com.eltenix.core.data.metrics.aggregated.currencyaccrual;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.security.DTDEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CurrencyAccrualMetric extends AggregatedMetric<CurrencyAccrualMetric> {

    private static final long serialVersionUID = 5L;

    private static final String CURRENCY_KEY = "currencyName";
    private static final String NAME_KEY = "name";
    private static final String AMOUNT_KEY = "amount", COUNT_KEY = "count";

    private HashMap<String, CopyOnWriteArrayList<CurrencyAccrualData>> currencyData;

    /**
     * Leaves currencyData null; only the two-argument constructor creates the map.
     */
    public CurrencyAccrualMetric() {
        super("Currency Accrual", "ca");
    }

    public CurrencyAccrualMetric(float amount, String currencyName) {
        super("Currency Accrual", "ca");
        currencyData = new HashMap<String, CopyOnWriteArrayList<CurrencyAccrualData>>();
        currencyData.put(currencyName, new CopyOnWriteArrayList<CurrencyAccrualData>());
        currencyData.get(currencyName).add(new CurrencyAccrualData(amount));
    }

    @Override
    public int size(){
        int result = 0;
        for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> accrual : currencyData.entrySet()) {
            result += accrual.getValue().size();
        }
        return result;
    }
    /**
     * Add each currency from the incoming currency accrual metric to this metric.
     * A currency not yet present here gets a new entry with all of its
     * {@link CurrencyAccrualData}.
     * Otherwise it tries to find CurrencyAccrualData with the same timestamp and amount and, if successful,
     * increments its count by 1. Data without an equal match is added to the existing entry.
     */
    @Override
    public boolean addEntry(CurrencyAccrualMetric entry) {
        if(entry != null) {
            String key;
            for(Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> accruals : entry.currencyData.entrySet()){
                key = accruals.getKey();
                if(currencyData.get(key) == null){
                    currencyData.put(key, new CopyOnWriteArrayList<CurrencyAccrualData>());
                    // addAll stores the incoming record objects themselves, so later increments
                    // here also change them as seen from the other metric.
                    currencyData.get(key).addAll(accruals.getValue());
                } else {
                    boolean isFind;
                    for(CurrencyAccrualData incomeData : accruals.getValue()){
                        isFind = false;
                        for(CurrencyAccrualData accrualData : currencyData.get(key)) {
                            // Amounts compare with float ==, so only exact matches merge: existing
                            // (5.0, t=100) and incoming (5.0, t=100) increment the existing
                            // record, while incoming (5.0, t=101) is appended.
                            if (accrualData.getAmount() == incomeData.getAmount()
                                    && accrualData.getTimestamp() == incomeData.getTimestamp()){
                                accrualData.increment();
                                isFind = true;
                                break;
                            }
                        }
                        if(isFind)
                            continue;
                        // Appended records join the list searched by later incoming records, so a
                        // second identical record in the same incoming list increments this one.
                        currencyData.get(key).add(incomeData);
                    }
                }
            }
        }
        // Returns false whether or not anything was merged.
        return false;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray entries = new JSONArray();
            JSONObject currencyObject;
            JSONArray entryArray;
            JSONObject entryObject;

            for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> listEntry : currencyData.entrySet()) {
                currencyObject = new JSONObject();
                entryArray = new JSONArray();

                // Only the currency name goes through DTDEncoder; the numeric fields are written
                // as they are.
                currencyObject.put(NAME_KEY, DTDEncoder.encode(listEntry.getKey(), "UTF-8"));

                for(CurrencyAccrualData currencyAccrualData : listEntry.getValue()) {
                    entryObject = new JSONObject();
                    // The sent amount is the per-record amount times its count, e.g. 2.5 with
                    // count 3 gives 7.5, while count is also sent separately.
                    entryObject.put(AMOUNT_KEY, currencyAccrualData.getAmount() * currencyAccrualData.getCount());
                    entryObject.put("timestamp", currencyAccrualData.getTimestamp());
                    entryObject.put(COUNT_KEY, currencyAccrualData.getCount());
                    entryArray.put(entryObject);
                }
                currencyObject.put("entries", entryArray);
                entries.put(currencyObject);
            }
            jsonObject.put("entries", entries);
        } catch(Exception e) {
            // An exception inside the loop means the entries array is never attached, so an empty
            // object is returned.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
