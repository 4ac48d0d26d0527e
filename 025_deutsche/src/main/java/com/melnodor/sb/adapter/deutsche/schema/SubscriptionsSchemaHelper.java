/*
 * Describes the field layout of subscription tuples and converts between those tuples and
 * Subscription objects. The name constants feed the FIELDS array, which builds one shared schema;
 * createTuple makes empty tuples from it, and fromSubscription fills one from a Subscription. The
 * static getters read single fields back, giving null for an unset field except where an empty
 * string is returned instead. The tenor-key methods build and parse "near,far" strings that join a
 * near and a far tenor into one key.
 */
package com.melnodor.sb.adapter.deutsche.schema;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.deutsche.util.SideType;
import com.melnodor.sb.adapter.deutsche.util.Subscription;
import com.melnodor.sb.adapter.deutsche.util.VariantType;

public class SubscriptionsSchemaHelper {
	public static final String FIELD_NAME_COMMAND = "Command";
	public static final String FIELD_NAME_CCY_PAIR = "CcyPair";
	public static final String FIELD_NAME_VARIANT = "Variant";
	public static final String FIELD_NAME_CLIENT_NAME = "ClientName";
	public static final String FIELD_NAME_CLIENT_SUBSCRIPTION_ID = "ClientSubscriptionId";
	public static final String FIELD_NAME_SIDE = "Side";
	public static final String FIELD_NAME_NEAR_TENOR = "NearTenor";
	public static final String FIELD_NAME_FAR_TENOR = "FarTenor";
	public static final String FIELD_NAME_TRADING_CCY = "TradingCcy";
	public static final String FIELD_NAME_NEAR_AMOUNT = "NearAmount";
	public static final String FIELD_NAME_FAR_AMOUNT = "FarAmount";
	public static final String FIELD_NAME_HIST_SPOT = "HistSpot";
	public static final String FIELD_NAME_OUTRIGHT_TENOR = "OutrightTenor";
	public static final String FIELD_NAME_SUBSCRIPTION_ID = "SubscriptionId";
	
	
	/**
	 * Field order here fixes the layout of EXPECTED_SCHEMA; the amounts and the historical spot
	 * are doubles, and every other field is a string.
	 */
	public static final Field[] FIELDS = new Field[] {
		new Field(FIELD_NAME_COMMAND, CompleteDataType.forString()),
		new Field(FIELD_NAME_CCY_PAIR, CompleteDataType.forString()),
		new Field(FIELD_NAME_VARIANT, CompleteDataType.forString()),
		new Field(FIELD_NAME_CLIENT_NAME, CompleteDataType.forString()),
		new Field(FIELD_NAME_CLIENT_SUBSCRIPTION_ID, CompleteDataType.forString()),
		new Field(FIELD_NAME_SIDE, CompleteDataType.forString()),
		new Field(FIELD_NAME_NEAR_TENOR, CompleteDataType.forString()),
		new Field(FIELD_NAME_FAR_TENOR, CompleteDataType.forString()),
		new Field(FIELD_NAME_TRADING_CCY, CompleteDataType.forString()),
		new Field(FIELD_NAME_NEAR_AMOUNT, CompleteDataType.forDouble()),
		new Field(FIELD_NAME_FAR_AMOUNT, CompleteDataType.forDouble()),
		new Field(FIELD_NAME_HIST_SPOT, CompleteDataType.forDouble()),
		new Field(FIELD_NAME_OUTRIGHT_TENOR, CompleteDataType.forString()),
		new Field(FIELD_NAME_SUBSCRIPTION_ID, CompleteDataType.forString()),
	};

	/**
	 * Built once with a null schema name and shared by every caller of getSchema and createTuple.
	 */
	public static final Schema EXPECTED_SCHEMA = new Schema(null, FIELDS);

	public static Schema getSchema() {
		return EXPECTED_SCHEMA;
	}
	
	/**
	 * Each call returns a new tuple of the shared schema with no fields set.
	 */
	public static Tuple createTuple() {
		return EXPECTED_SCHEMA.createTuple();
	}

	/**
	 * Private, so the class is used only through its static members.
	 */
	private SubscriptionsSchemaHelper() {		
	}

	/**
	 * Like the other getters, it checks isNull first, so an unset field yields null instead of a
	 * read of a null value.
	 */
	public static String getCommand(Tuple tuple) throws NullValueException, TupleException {
		return tuple.isNull(FIELD_NAME_COMMAND) ? null : tuple.getString(FIELD_NAME_COMMAND);
	}

	public static VariantType getVariant(Tuple tuple) throws Exception {
		// Unlike getSide, an unset Variant field is still passed on as null to
		// VariantType.fromString, so the result for it depends on that method.
		return VariantType.fromString(tuple.isNull(FIELD_NAME_VARIANT) ? null : tuple.getString(FIELD_NAME_VARIANT));
	}

	public static String getCurrencyPair(Tuple tuple) throws NullValueException, TupleException {
		return tuple.isNull(FIELD_NAME_CCY_PAIR) ? null : tuple.getString(FIELD_NAME_CCY_PAIR);
	}

	public static String getClientName(Tuple tuple) throws NullValueException, TupleException {
		// An unset client name comes back as an empty string, not null; getNearTenor and
		// getFarTenor do the same.
		return tuple.isNull(FIELD_NAME_CLIENT_NAME) ? "" : tuple.getString(FIELD_NAME_CLIENT_NAME);
	}

	public static String getClientSubscriptionId(Tuple tuple) throws NullValueException, TupleException {
		return tuple.isNull(FIELD_NAME_CLIENT_SUBSCRIPTION_ID) ? null : tuple.getString(FIELD_NAME_CLIENT_SUBSCRIPTION_ID);
	}

	public static SideType getSide(Tuple tuple) throws Exception {
		// Only a set Side string reaches SideType.fromString; an unset field gives null.
		return tuple.isNull(FIELD_NAME_SIDE) ? null : SideType.fromString(tuple.getString(FIELD_NAME_SIDE));
	}

	public static String getNearTenor(Tuple tuple) throws NullValueException, TupleException {
		return tuple.isNull(FIELD_NAME_NEAR_TENOR) ? "" : tuple.getString(FIELD_NAME_NEAR_TENOR);
	}

	public static String getFarTenor(Tuple tuple) throws NullValueException, TupleException {
		return tuple.isNull(FIELD_NAME_FAR_TENOR) ? "" : tuple.getString(FIELD_NAME_FAR_TENOR);
	}

	public static String getTradingCurrency(Tuple tuple) throws NullValueException, TupleException {
		return tuple.isNull(FIELD_NAME_TRADING_CCY) ? null : tuple.getString(FIELD_NAME_TRADING_CCY);
	}

	public static Double getNearAmount(Tuple tuple) throws NullValueException, TupleException {
		return tuple.isNull(FIELD_NAME_NEAR_AMOUNT) ? null : tuple.getDouble(FIELD_NAME_NEAR_AMOUNT);
	}

	public static Double getFarAmount(Tuple tuple) throws NullValueException, TupleException {
		return tuple.isNull(FIELD_NAME_FAR_AMOUNT) ? null : tuple.getDouble(FIELD_NAME_FAR_AMOUNT);
	}

	public static String getSubscriptionId(Tuple tuple) throws NullValueException, TupleException {
		return tuple.isNull(FIELD_NAME_SUBSCRIPTION_ID) ? null : tuple.getString(FIELD_NAME_SUBSCRIPTION_ID);
	}

	public static Double getHistSpot(Tuple tuple) throws NullValueException, TupleException {
		return tuple.isNull(FIELD_NAME_HIST_SPOT) ? null : tuple.getDouble(FIELD_NAME_HIST_SPOT);
	}

	public static String getOutrightTenor(Tuple tuple) throws NullValueException, TupleException {
		return tuple.isNull(FIELD_NAME_OUTRIGHT_TENOR) ? null : tuple.getString(FIELD_NAME_OUTRIGHT_TENOR);
	}

	// Tenor keys have the form "near,far"; the far part is empty when there is no far tenor.
	public static String getTenorKey(Subscription s) {
		return s.getNearTenor() + "," + (s.getFarTenor() == null? "" : s.getFarTenor());
	}
	
	/**
	 * Builds the same key as the Subscription overload: ("1M", null) gives "1M,", and a null near
	 * tenor gives "null,".
	 */
	public static String getTenorKey(String nearTenor, String farTenor) {
		return nearTenor + "," + (farTenor == null? "" : farTenor);
	}
	
	public static String getNearFromKey(String tenorKey) {
		if( tenorKey == null )
			return null;
		
		// With a limit of -1 split keeps trailing empty strings, so "1M," gives ["1M", ""] and a
		// near tenor of "1M". The key ",3M" gives a near tenor of "".
		return tenorKey.split(",", -1)[0];
	}
	
	public static boolean isForwardFromKey(String tenorKey) {
		if( tenorKey == null )
			return false;
		
		// Without a limit, split drops trailing empty strings, so "1M," yields one element and
		// counts as forward. "1M,-3M" is forward because its far part starts with a dash, while
		// "1M,3M" is not.
		String[] nearFar = tenorKey.split(",");
		if( nearFar.length < 2 )
			return true;
		
		if( nearFar[1].startsWith("-") )
			return true;
		
		return false;
	}
	
	public static String getFarFromKey(String tenorKey) {
		if( tenorKey == null )
			return null;
		
		// As in isForwardFromKey, a key with an empty far part splits to one element, so "1M,"
		// returns null.
		String[] nearFar = tenorKey.split(",");
		if( nearFar.length < 2 )
			return null;
		
		if( nearFar[1].endsWith(",") )
			return null;
		
		// Only the text before the first dash of the far part is returned: "1M,3M-X" gives "3M",
		// and a far part with no dash is returned whole.
		int dash = nearFar[1].indexOf("-");
		if( dash == -1)
			return nearFar[1];
		
		return nearFar[1].substring(0, dash);
	}

	/**
	 * Includes the subscription id whenever the Subscription has one.
	 */
	public static Tuple fromSubscription(Subscription s) throws TupleException {
		return fromSubscription(s, true);
	}

	/**
	 * Command is always "subscribe", and CcyPair and ClientName are written even when null. Every
	 * other field is written only when the Subscription holds a non-null value, so absent values
	 * stay unset in the new tuple.
	 */
	public static Tuple fromSubscription(Subscription s, boolean includeSubscriptionId) throws TupleException {
		Tuple t = createTuple();
		t.setField(FIELD_NAME_COMMAND, "subscribe");
		t.setField(FIELD_NAME_CCY_PAIR, s.getCcyPair());
		t.setField(FIELD_NAME_CLIENT_NAME, s.getClientName());		
		if( s.getClientSubscriptionId() != null )
			t.setField(FIELD_NAME_CLIENT_SUBSCRIPTION_ID, s.getClientSubscriptionId());

		// With includeSubscriptionId false, the SubscriptionId field is left unset even if the
		// Subscription has an id.
		if( includeSubscriptionId && s.getSubscriptionId() != null )
			t.setField(FIELD_NAME_SUBSCRIPTION_ID, s.getSubscriptionId());

		if( s.getFarAmount() != null )
			t.setField(FIELD_NAME_FAR_AMOUNT, s.getFarAmount());

		if( s.getFarTenor() != null )
			t.setField(FIELD_NAME_FAR_TENOR, s.getFarTenor());

		if( s.getHistSpot() != null )
			t.setField(FIELD_NAME_HIST_SPOT, s.getHistSpot());

		if( s.getNearAmount() != null )
			t.setField(FIELD_NAME_NEAR_AMOUNT, s.getNearAmount());

		if( s.getNearTenor() != null )
			t.setField(FIELD_NAME_NEAR_TENOR, s.getNearTenor());

		if( s.getOutrightTenor() != null )
			t.setField(FIELD_NAME_OUTRIGHT_TENOR, s.getOutrightTenor());

		// Side and Variant are stored as their toString text and read back through the fromString
		// methods of their types.
		if( s.getSide() != null )
			t.setField(FIELD_NAME_SIDE, s.getSide().toString());

		if( s.getTradingCcy() != null )
			t.setField(FIELD_NAME_TRADING_CCY, s.getTradingCcy());
		
		if( s.getVariant() != null )
			t.setField(FIELD_NAME_VARIANT, s.getVariant().toString());
		
		return t;
	}
}
