/*
 * Adds an authentication mode to PI operators that connect to a server. The mode is an enum whose
 * toString gives its display label, stored in a field that defaults to PI user authentication. The
 * command schema gains a string field, authenticationMode, after the five base fields. typecheck
 * checks that field with a false flag after the base checks, and getParameterAsString answers
 * piAuthenticationMode itself before delegating.
 */
package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for PI Operators that connect to a Pi Server.
 *
 *
 */
public abstract class OsiPiBaseServer extends OsiPiBase {
	public static enum PIAuthenticationMode {
		/**
		 * toString returns the label, so getParameterAsString reports "Windows Authentication"
		 * rather than the constant name WindowsAuthentication.
		 */
		PIUserAuthentication("PI User Authentication"), WindowsAuthentication("Windows Authentication");

		private final String op;

		PIAuthenticationMode(final String opname) {
			op = opname;
		}

		@Override
		public String toString() {
			return op;
		}
	}

	protected static final String FLD_PI_AUTH_MODE = "authenticationMode";
	protected static final String FLDDESC_PI_AUTH_MODE = "PI Authentication Mode";

	protected PIAuthenticationMode piAuthenticationMode = PIAuthenticationMode.PIUserAuthentication;

	@Override
	protected Schema createCommandPortSchema(final String mainName) {
		final Schema schema = super.createCommandPortSchema(mainName);
		// Copies the base fields into a mutable list so the new field can be appended, then
		// rebuilds the schema with the same name and description.
		final List<Schema.Field> fields = new ArrayList<>(schema.fields());
		fields.add(new Schema.Field(FLD_PI_AUTH_MODE, FLDDESC_PI_AUTH_MODE, CompleteDataType.forString()));
		return new Schema(schema.getName(), schema.getDescription(), fields.toArray(new Schema.Field[fields.size()]));
	}

	@Override
	protected void typecheckControlInputSchema() throws TypecheckException {
		super.typecheckControlInputSchema();
		// schema of command input port
		final Schema cmdInputSchema = getInputSchema(INPUT_CMD_PORT_NUMBER);
		AdapterUtil.ensureFieldExists(cmdInputSchema, DataType.STRING, FLD_PI_AUTH_MODE, false);
	}

	@Override
	public String getParameterAsString(final String paramName) {
		// Handled here because the base method would return the empty string for this name.
		if (paramName.equals("piAuthenticationMode")) {
			final String res = this.piAuthenticationMode.toString();
			if (logger.isDebugEnabled()){
				logger.debug("GetStringParam(" + paramName + ") = " + res);
			}
			return res;
		}
		return super.getParameterAsString(paramName);
	}

	public PIAuthenticationMode getPiAuthenticationMode() {
		return piAuthenticationMode;
	}

	public void setPiAuthenticationMode(final PIAuthenticationMode piAuthenticationMode) {
		this.piAuthenticationMode = piAuthenticationMode;
	}

}
