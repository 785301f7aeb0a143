// Stand-in for Play Billing's purchase: its JSON record (order id, product id) and signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.parsedJson = new JSONObject(originalJson);
    }

    /** The order id. */
    public String a() {
        return parsedJson.optString("orderId");
    }

    /** The item (product id). */
    public String b() {
        return parsedJson.optString("productId", null);
    }

    /** The JSON record. */
    public String d() {
        return originalJson;
    }

    /** The signature of the JSON record. */
    public String e() {
        return signature;
    }

    public static class PurchasesResult {

        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
