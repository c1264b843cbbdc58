/*
 * Nested holders that mirror a buyData object whose buyRes carries the encoded payment charge.
 */
package com.calletro.ocvpnaio;

public class AioPayItem {

    public static class AiongBuyData {
        public BuyRes buyRes;
    }

    public static class BuyRes {
        /**
         * The Ping++ charge, base64-encoded.
         */
        public String pingppChargeEncoded;
    }
}
