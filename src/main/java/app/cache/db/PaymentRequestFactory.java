/*
 * Builds card payment request JSON in the Google Pay API format, version 2.0. paymentDataRequest
 * assembles it from baseRequest, cardPaymentMethod and transactionInfo and adds merchant and
 * shipping settings. It is the only method that catches JSONException, returning null when any put
 * fails.
 */
package app.cache.db;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequestFactory
{
	public static final BigDecimal HUNDRED = new BigDecimal(100.0);
	/**
	 * Describes the card method: both auth methods, five card networks and a required full billing
	 * address; paymentDataRequest adds tokenizationSpecification to it afterwards.
	 */
	public static JSONObject cardPaymentMethod() throws JSONException
	{
		JSONObject cardPaymentMethod = new JSONObject();
		cardPaymentMethod.put("type", "CARD");

		JSONObject parameters = new JSONObject();
		parameters.put("allowedAuthMethods",
				new JSONArray(Arrays.asList(
						"PAN_ONLY",
						"CRYPTOGRAM_3DS")));
		parameters.put("allowedCardNetworks",
				new JSONArray(Arrays.asList(
						"AMEX",
						"DISCOVER",
						"JCB",
						"MASTERCARD",
						"VISA")));
		parameters.put("billingAddressRequired", true);

		JSONObject billingAddressParameters = new JSONObject();
		billingAddressParameters.put("format", "FULL");

		parameters.put("billingAddressParameters", billingAddressParameters);
		cardPaymentMethod.put("parameters", parameters);
		return cardPaymentMethod;
	}

	/**
	 * Callers must check for null, which is the result when any JSON step fails. The cent amount
	 * reaches the request only through price_value, and country and currency come fixed from
	 * transactionInfo.
	 */
	public static JSONObject paymentDataRequest(long prixe_cents)
	{
		final String price_value = new BigDecimal(prixe_cents).divide(HUNDRED, RoundingMode.HALF_EVEN).setScale(2, RoundingMode.HALF_EVEN).toString();
		Log.d("DBX", "___PRICE: " + price_value);

		try
		{
			JSONObject paymentDataRequest = baseRequest();

			JSONArray array = new JSONArray();
			JSONObject cardObj = cardPaymentMethod();
			cardObj.put("tokenizationSpecification", new TokenizationSpecification());
			array.put(cardObj);
			paymentDataRequest.put("allowedPaymentMethods", array);

			paymentDataRequest.put("transactionInfo", transactionInfo(price_value));

			JSONObject merchantInfo = new JSONObject();
			merchantInfo.put("merchantName", "Example Shop");
			paymentDataRequest.put("merchantInfo", merchantInfo);
			paymentDataRequest.put("shippingAddressRequired", false);

			JSONObject shippingAddressParameters = new JSONObject();
			shippingAddressParameters.put("phoneNumberRequired", false);
			JSONArray allowedCountryCodes = new JSONArray(Arrays.asList("RU", "UA"));
			shippingAddressParameters.put("allowedCountryCodes", allowedCountryCodes);
			paymentDataRequest.put("shippingAddressParameters", shippingAddressParameters);

			return paymentDataRequest;

		} catch (JSONException e)
		{
			return null;
		}
	}

	/**
	 * Version header that every other section of the request is added onto.
	 */
	public static JSONObject baseRequest() throws JSONException
	{
		return new JSONObject()
				.put("apiVersion", 2)
				.put("apiVersionMinor", 0);
	}

	/**
	 * Takes the price already formatted as a string; FINAL with COMPLETE_IMMEDIATE_PURCHASE marks
	 * the amount as final for an immediate purchase, always in RUB with country RU.
	 */
	public static JSONObject transactionInfo(String price) throws JSONException
	{
		JSONObject transactionInfo = new JSONObject();
		transactionInfo.put("totalPrice", price);
		transactionInfo.put("totalPriceStatus", "FINAL");
		transactionInfo.put("countryCode", "RU");
		transactionInfo.put("currencyCode", "RUB");
		transactionInfo.put("checkoutOption", "COMPLETE_IMMEDIATE_PURCHASE");

		return transactionInfo;
	}
}
