/*
 * Checks a Subscription before it is used and throws InvalidSubscriptionException at the first
 * field that fails, naming that field in the message. validateSubscription checks the variant and
 * the currency pair, which every variant needs. It then passes control to one per-variant method,
 * and those methods use validateTenor and validateCcy for the fields they require. Nothing is
 * modified, and the only shared state is the static validTenors set, which is filled once when the
 * class loads.
 */
package com.melnodor.sb.adapter.deutsche.util;

import com.melnodor.sb.adapter.deutsche.exceptions.InvalidSubscriptionException;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SubscriptionValidator {

	public void validateSubscription(Subscription pSubscription) throws InvalidSubscriptionException {

		VariantType variant = pSubscription.getVariant();

		if (variant == null) {
			throw new InvalidSubscriptionException(String.format("%s may not be null", "Variant"));
		}

		String ccyPair = pSubscription.getCcyPair();
		// This null check must come before the length and case checks below, because both of them
		// dereference ccyPair.
		if (pSubscription.getCcyPair() == null) {
			throw new InvalidSubscriptionException(String.format("%s may not be null", "CcyPair"));
		}
		// For example, "EURUSD" passes while "EUR/USD" (length 7) is rejected.
		if (ccyPair.length() != 6) {
			throw new InvalidSubscriptionException(String.format("Invalid %s: '%s' (length must be 6)",
					"CcyPair", ccyPair));
		}
		// Comparing with the upper-cased copy rejects lowercase letters only, since toUpperCase
		// leaves digits and symbols unchanged; "EURusd" fails here.
		if (!ccyPair.equals(ccyPair.toUpperCase())) {
			throw new InvalidSubscriptionException(String.format("Invalid %s: '%s' (contains one or more lowercase letters)",
					"CcyPair", ccyPair));
		}

		// Related variants share one checker: CustomSpot goes with Spot, NDF with Forward, and
		// CustomNDF with CustomForward.
		switch (variant) {
			case CustomSpot:
			case Spot:
				validateSpot(pSubscription);
				break;
			case Forward:
			case NDF:
				validateForward(pSubscription);
				break;
			case Swap:
				validateSwap(pSubscription);
				break;
			case CustomForward:
			case CustomNDF:
				validateCustom(pSubscription);
				break;
			case CustomSwap:
				validateCustomSwap(pSubscription);
				break;
			case CustomSpotRoll:
				validateCustomSpotRoll(pSubscription);
				break;
			default:
				throw new InvalidSubscriptionException(String.format("Invalid %s: %s", "Variant",
						pSubscription.getVariant()));
		}
	}

	/**
	 * A Custom Spot Roll needs a non-zero HistSpot, a TradingCcy, a Side and an OutrightTenor,
	 * checked in that order.
	 */
	private void validateCustomSpotRoll(Subscription pSubscription) throws InvalidSubscriptionException {
		Double histSpot = pSubscription.getHistSpot();
		// A value of 0.0 is treated the same as a missing value.
		if (histSpot == null || histSpot.doubleValue() == 0.0) {
			throw new InvalidSubscriptionException(String.format("%s must be specified for Custom Spot Roll subscription",
					"HistSpot"));
		}
		String tradingCcy = pSubscription.getTradingCcy();
		if (tradingCcy == null || tradingCcy.equals("")) {
			throw new InvalidSubscriptionException(String.format("%s must be specified for Custom Spot Roll subscription",
					"TradingCcy"));
		} else {
			validateCcy(tradingCcy, "TradingCcy");
		}
		if (pSubscription.getSide() == null || pSubscription.getSide().name().equals("")) {
			throw new InvalidSubscriptionException(String.format("%s must be specified for Custom Spot Roll subscription",
					"Side"));
		}
		String outrightTenor = pSubscription.getOutrightTenor();
		if (outrightTenor == null || outrightTenor.equals("")) {
			throw new InvalidSubscriptionException(String.format("%s must be specified for Custom Spot Roll subscription",
					"OutrightTenor"));
		} else {
			validateTenor(outrightTenor, "OutrightTenor");
		}
	}

	/**
	 * This applies the same checks as validateSwap; only the message text differs.
	 */
	private void validateCustomSwap(Subscription pSubscription) throws InvalidSubscriptionException {
		String nearTenor = pSubscription.getNearTenor();
		if (nearTenor == null || nearTenor.equals("")) {
			throw new InvalidSubscriptionException(String.format("%s must be specified for Custom Swap subscription",
					"NearTenor"));
		} else {
			validateTenor(nearTenor, "NearTenor");
		}
		String farTenor = pSubscription.getFarTenor();
		if (farTenor == null || farTenor.equals("")) {
			throw new InvalidSubscriptionException(String.format("%s must be specified for Custom Swap subscription",
					"FarTenor"));
		} else {
			validateTenor(farTenor, "FarTenor");
		}
		String tradingCcy = pSubscription.getTradingCcy();
		if (tradingCcy == null || tradingCcy.equals("")) {
			throw new InvalidSubscriptionException(String.format("%s must be specified for Custom Swap subscription",
					"TradingCcy"));
		} else {
			validateCcy(tradingCcy, "TradingCcy");
		}
	}

	/**
	 * Covers CustomForward and CustomNDF, which need a near tenor, a trading currency and a side,
	 * but no far tenor.
	 */
	private void validateCustom(Subscription pSubscription) throws InvalidSubscriptionException {
		String nearTenor = pSubscription.getNearTenor();
		if (nearTenor == null || nearTenor.equals("")) {
			throw new InvalidSubscriptionException(String.format("%s must be specified for Custom subscription",
					"NearTenor"));
		} else {
			validateTenor(nearTenor, "NearTenor");
		}
		String tradingCcy = pSubscription.getTradingCcy();
		if (tradingCcy == null || tradingCcy.equals("")) {
			throw new InvalidSubscriptionException(String.format("%s must be specified for Custom subscription",
					"TradingCcy"));
		} else {
			validateCcy(tradingCcy, "TradingCcy");
		}
		SideType side = pSubscription.getSide();
		if (side == null || pSubscription.getSide().name().equals("")) {
			throw new InvalidSubscriptionException(String.format("%s must be specified for Custom subscription",
					"Side"));
		}
	}

	private void validateSwap(Subscription pSubscription) throws InvalidSubscriptionException {
		String nearTenor = pSubscription.getNearTenor();
		if (nearTenor == null || nearTenor.equals("")) {
			throw new InvalidSubscriptionException(String.format("%s must be specified for Swap subscription",
					"NearTenor"));
		} else {
			validateTenor(nearTenor, "NearTenor");
		}
		String farTenor = pSubscription.getFarTenor();
		if (farTenor == null || farTenor.equals("")) {
			throw new InvalidSubscriptionException(String.format("%s must be specified for Swap subscription",
					"FarTenor"));
		} else {
			validateTenor(farTenor, "FarTenor");
		}
		String tradingCcy = pSubscription.getTradingCcy();
		if (tradingCcy == null || tradingCcy.equals("")) {
			throw new InvalidSubscriptionException(String.format("%s must be specified for Swap subscription",
					"TradingCcy"));
		} else {
			validateCcy(tradingCcy, "TradingCcy");
		}
	}

	/**
	 * For Forward and NDF the near tenor is optional, so it is validated only when it is present
	 * and non-empty.
	 */
	private void validateForward(Subscription pSubscription) throws InvalidSubscriptionException {
		String nearTenor = pSubscription.getNearTenor();
		if (nearTenor != null && nearTenor.length() > 0) {
			validateTenor(nearTenor, "NearTenor");
		}
	}

	/**
	 * Fixed tenor codes accepted by validateTenor; validateTenor only reads the set after the
	 * static block fills it.
	 */
	static Set<String> validTenors = new HashSet<String>();
	static {
		validTenors.addAll(Arrays.asList(new String[] { "O", "T", "SPOT", "SN", "1W", "2W", "3W", "1M", "2M", "3M", "4M",
				"5M", "6M", "7M", "8M", "9M", "10M", "11M", "12M", "15M", "18M", "21M", "24M", "30M", "36M", "48M",
				"60M", "72M", "84M", "96M", "108M", "120M", "5Y", "10Y", "IMM1", "IMM2", "IMM3", "IMM4" }));
	}

	/**
	 * A tenor passes if it is in the set (e.g. "3M") or matches the date pattern; "1Y" fails both
	 * tests and is rejected. The pattern checks digit layout only, so a value such as "2020-13-45"
	 * also passes.
	 */
	private void validateTenor(String tenor, String pFieldName) throws InvalidSubscriptionException {
		// a tenor is either a known code or an explicit yyyy-MM-dd date
		if (!validTenors.contains(tenor) && !tenor.matches("\\d{4}-\\d{2}-\\d{2}")) {
			throw new InvalidSubscriptionException(String.format("Invalid %s '%s'", pFieldName, tenor));
		}
	}

	/**
	 * Callers have already rejected null and empty values. For example, "USDX" fails the length
	 * test and "usd" fails the case test.
	 */
	private void validateCcy(String ccy, String pFieldName) throws InvalidSubscriptionException {
		if (ccy.length() != 3) {
			throw new InvalidSubscriptionException(String.format("Invalid %s: '%s' (length must be 3)", pFieldName, ccy));
		}
		if (!ccy.equals(ccy.toUpperCase())) {
			throw new InvalidSubscriptionException(String.format("Invalid %s: '%s' (contains one or more lowercase letters)",
					pFieldName, ccy));
		}
	}

	/**
	 * A Spot or CustomSpot subscription may leave the near tenor empty or set it to exactly
	 * "SPOT"; "1W" would be rejected.
	 */
	private void validateSpot(Subscription pSubscription) throws InvalidSubscriptionException {
		if (!Util.isEmpty(pSubscription.getNearTenor()) && !pSubscription.getNearTenor().equals("SPOT")) {
			throw new InvalidSubscriptionException(String.format("Invalid tenor of '%s' for Spot subscription",
					pSubscription.getNearTenor()));
		}
	}
}
