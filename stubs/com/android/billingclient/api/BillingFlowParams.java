// Stand-in for Play Billing's purchase flow parameters: the item and its type.
package com.android.billingclient.api;

public class BillingFlowParams {

    final String sku;
    final String skuType;

    private BillingFlowParams(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private String sku;
        private String skuType;

        /** Sets the item. */
        public Builder a(String sku) {
            this.sku = sku;
            return this;
        }

        /** Sets the item's type. */
        public Builder b(String skuType) {
            this.skuType = skuType;
            return this;
        }

        /** Builds the parameters. */
        public BillingFlowParams a() {
            return new BillingFlowParams(sku, skuType);
        }
    }
}
