/*
 * Carries the fields of one quote subscription. It is filled either one setter at a time, as the
 * initial-subscriptions loader does, or all at once from an action tuple. Fields left unset stay
 * null, and the subscription id is assigned separately through its own setter.
 */
package com.melnodor.sb.adapter.deutsche.util;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.deutsche.schema.SubscriptionsSchemaHelper;

/**
 * Subscription object to define value instruments and delivery preferences for quote streaming
 *
 */
public class Subscription {

	// Not all of the elements may be populated
	private String ccyPair = null;
	private VariantType variant = null;
	private SideType side = null;
	private String nearTenor = null;
	private String farTenor = null;
	private String tradingCcy = null;
	private Double nearAmount = null;
	private Double farAmount = null;
	private String clientName = null;
	private String clientSubscriptionId = null;
	private Double histSpot;
	private String outrightTenor;

	// Populated once a subscription id has been assigned
	private String subscriptionId;

	public String getCcyPair() {
		return ccyPair;
	}

	public void setCcyPair(String ccyPair) {
		this.ccyPair = ccyPair;
	}

	public VariantType getVariant() {
		return variant;
	}

	public void setVariant(VariantType variant) {
		this.variant = variant;
		
		// Choosing Spot or CustomSpot forces the near tenor to SPOT, replacing any earlier value;
		// a later setNearTenor call still overwrites it.
		if (VariantType.Spot.equals(variant) || VariantType.CustomSpot.equals(variant)) {
			this.nearTenor = "SPOT";
		}
	}

	public SideType getSide() {
		return side;
	}

	public void setSide(SideType side) {
		this.side = side;
	}

	/**
	 * Alias of getNearTenor.
	 */
	public String getTenor() {
		return nearTenor;
	}

	public String getNearTenor() {
		return nearTenor;
	}

	public void setNearTenor(String nearTenor) {
		this.nearTenor = nearTenor;
	}

	public String getFarTenor() {
		return farTenor;
	}

	public void setFarTenor(String farTenor) {
		this.farTenor = farTenor;
	}

	public String getTradingCcy() {
		return tradingCcy;
	}

	public void setTradingCcy(String tradingCcy) {
		this.tradingCcy = tradingCcy;
	}

	/**
	 * Alias of getNearAmount; the far amount is available only through getFarAmount.
	 */
	public Double getAmount() {
		return nearAmount;
	}

	public Double getNearAmount() {
		return nearAmount;
	}

	public void setNearAmount(Double nearAmount) {
		this.nearAmount = nearAmount;
	}

	public Double getFarAmount() {
		return farAmount;
	}

	public void setFarAmount(Double farAmount) {
		this.farAmount = farAmount;
	}

	public Double getHistSpot() {
		return histSpot;
	}

	public void setHistSpot(Double histSpot) {
		this.histSpot = histSpot;
	}

	public String getOutrightTenor() {
		return outrightTenor;
	}

	public void setOutrightTenor(String outrightTenor) {
		this.outrightTenor = outrightTenor;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientSubscriptionId(String clientSubscriptionId) {
		this.clientSubscriptionId = clientSubscriptionId;
	}

	public String getClientSubscriptionId() {
		return clientSubscriptionId;
	}

	/**
	 * Not filled by fromActionTuple or the setters above; stays null until set here and is left
	 * out of toString.
	 */
	public void setSubscriptionId(String id) {
		subscriptionId = id;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	/**
	 * Fields are assigned directly rather than through setVariant, so the SPOT override is
	 * repeated below for the Spot variant only; a CustomSpot tuple keeps whatever near tenor the
	 * helper returns.
	 */
	public static Subscription fromActionTuple(Tuple actionTuple) throws Exception {
		Subscription s = new Subscription();
		s.ccyPair = SubscriptionsSchemaHelper.getCurrencyPair(actionTuple);
		s.variant = SubscriptionsSchemaHelper.getVariant(actionTuple);
		s.side = SubscriptionsSchemaHelper.getSide(actionTuple);
		s.nearTenor = SubscriptionsSchemaHelper.getNearTenor(actionTuple);
		// The variant's name is read here, so the helper must return a non-null variant.
		if (VariantType.Spot.name().equalsIgnoreCase(s.variant.name())) {
			s.nearTenor = "SPOT";
		}
		s.farTenor = SubscriptionsSchemaHelper.getFarTenor(actionTuple);
		s.tradingCcy = SubscriptionsSchemaHelper.getTradingCurrency(actionTuple);
		s.nearAmount = SubscriptionsSchemaHelper.getNearAmount(actionTuple);
		s.farAmount = SubscriptionsSchemaHelper.getFarAmount(actionTuple);
		s.histSpot = SubscriptionsSchemaHelper.getHistSpot(actionTuple);
		s.outrightTenor = SubscriptionsSchemaHelper.getOutrightTenor(actionTuple);
		s.clientName = SubscriptionsSchemaHelper.getClientName(actionTuple);
		s.clientSubscriptionId = SubscriptionsSchemaHelper.getClientSubscriptionId(actionTuple);

		return s;
	}

	@Override
	public String toString() {
		// Unset fields print as 'null', and the subscription id is not included.
		return String.format(
				"Subscription{Variant: '%s', CcyPair: '%s', ClientName: '%s', ClientSubscriptionId: '%s', Side: '%s', NearTenor: '%s', FarTenor: '%s', TradingCcy: '%s', NearAmount: '%s', FarAmount: '%s', HistSpot: '%s', OutrightTenor: '%s'}",
				variant, ccyPair, clientName, clientSubscriptionId, side, nearTenor, farTenor,
				tradingCcy, nearAmount, farAmount, histSpot, outrightTenor);
	}
}
