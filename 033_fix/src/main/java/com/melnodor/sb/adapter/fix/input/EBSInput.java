/*
 * Input operator that checks its license feature, turns on the inherited user logon flag, and
 * fixes the output schema for application messages. typecheck puts the license test before the
 * base checks. createAppMsgOutputSchema builds a six-field schema that ends in the raw message
 * body. getName and getFullyQualifiedName switch to fixed names while _debugging is set. The
 * dictionary getter picks a name from the engine.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.fix.FIXEngineManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

import java.util.ArrayList;

/**
 * FIX input adapter for the EBS FIX market data feed.
 */
public class EBSInput extends FIXInputBase {
	static final long serialVersionUID = 5051245262690649931L;
	public static String ADAPTER_SHORT_NAME = "EBS Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase Adapter for ICAP/EBS";

	public EBSInput() {
		super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
		// Sets the inherited flag at construction; nothing in this class clears it again.
		performUserLogon = true;
	}

	@Override
	public void typecheck() throws TypecheckException {
		if (!LicenseHolder.allowFeature("EBS adapter")) {
			throw new TypecheckException(getLocation(),
					"A license is required to use the " + ADAPTER_NAME);
		}
		super.typecheck();
	}

	public Schema createAppMsgOutputSchema() {
		// Field order follows the add calls: five string fields, then the message body as a blob
		// in last place.
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field("__tag_8", CompleteDataType.forString()));
		fields.add(new Schema.Field("MsgType", CompleteDataType.forString()));
		fields.add(new Schema.Field("SenderCompID", CompleteDataType.forString()));
		fields.add(new Schema.Field("TargetCompID", CompleteDataType.forString()));
		fields.add(new Schema.Field("UserRequestID", CompleteDataType.forString()));
		fields.add(new Schema.Field("__FIXMessageBody",
				CompleteDataType.forBlob()));
		// A new schema object is built on each call.
		return new Schema(null, fields);
	}

	@Override
	public String getName() {
		// With _debugging set, the fixed short adapter name replaces the configured operator name.
		return _debugging ? ADAPTER_SHORT_NAME : super.getName();
	}

	@Override
	public String getFullyQualifiedName() {
		// Example: with _debugging set, this returns the short adapter name prefixed with
		// "default.", because it goes through the overridden getName.
		return _debugging ? String.format("default.%s", getName()) : super
				.getFullyQualifiedName();
	}

	public String getDefaultAppDataDictionary() {
		String ret = null;
		FIXEngineManager.FIXEngine fixEngine = getFixEngine();
		// QFJ_ENGINE maps to an XML file name and FIXAJ_ENGINE to a bare name; an engine matching
		// neither branch gives null.
		if (fixEngine.equals(FIXEngineManager.FIXEngine.QFJ_ENGINE)) {
			ret = "EBSQFJDictionary.xml";
		} else if (fixEngine.equals(FIXEngineManager.FIXEngine.FIXAJ_ENGINE)) {
			ret = "EBS";
		}
        return ret;
	}
}
