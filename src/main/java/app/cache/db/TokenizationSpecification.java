/*
 * Google Pay tokenizationSpecification for the card payment method: the token is made for the
 * bank's payment gateway (sberbank) under the merchant id that OrderActivity sends to it.
 */
package app.cache.db;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenizationSpecification extends JSONObject {

    public TokenizationSpecification() throws JSONException {
        put("type", "PAYMENT_GATEWAY");
        put("parameters", new JSONObject()
                .put("gateway", "sberbank")
                .put("gatewayMerchantId", "MERCHANT_ID"));
    }
}
