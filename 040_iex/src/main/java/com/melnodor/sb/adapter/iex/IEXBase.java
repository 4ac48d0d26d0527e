/*
 * Shared base for the IEX operators that holds the settings every variant has (API version,
 * tokens, log level) and exposes them to the handlers through IIEXOperator. It also owns the
 * status output port. typecheck creates the status port and sets its schema on port
 * statusPortNumber, which is 0; subclasses call super.typecheck first so their own ports can start
 * at 1. init then creates the logger from the configured level and gives both the runtime schema
 * and the logger to the status port that typecheck built. Subclasses supply the port counts that
 * getPortCounts and typecheck rely on.
 */
package com.melnodor.sb.adapter.iex;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.IStatusPort;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;

import org.slf4j.Logger;

import pl.zankowski.iextrading4j.client.IEXTradingApiVersion;

public abstract class IEXBase extends Operator implements Parameterizable, IIEXOperator  {
	
	public static final String FIELD_COMMAND = "Command";

	/**
	 * Each constant pairs the label returned by toString with the client library's version value,
	 * which getIEXTradingApiVersion hands to the client builder.
	 */
	public static enum TradingApiVersion {
		V1				("Cloud V1", IEXTradingApiVersion.IEX_CLOUD_V1),
		V1_SANDBOX		("Cloud V1 Sandbox", IEXTradingApiVersion.IEX_CLOUD_V1_SANDBOX);

        private final String rep;
        private final IEXTradingApiVersion iexTradingApiVersion;

        private TradingApiVersion(String rep, IEXTradingApiVersion iexTradingApiVersion) {
            this.rep = rep;
            this.iexTradingApiVersion = iexTradingApiVersion;
        }

        @Override
        public String toString() {
            return rep;
        }

        public IEXTradingApiVersion getIEXTradingApiVersion() {
            return iexTradingApiVersion;
        }
    }

    protected Operator.LogLevel logLevel = Operator.LogLevel.INFO;
    protected Logger logger;
    protected StatusPort statusPort = null;
    /**
     * Output port 0 is reserved for status output, and subclasses number their own ports after it.
     */
    protected int statusPortNumber = 0;
    protected TradingApiVersion tradingApiVersion = TradingApiVersion.V1;
	protected String publishableToken = "";
	protected String secretToken = "";

	public IEXBase() {
        // These default hints of no inputs and one output fit a status-only operator;
        // IEXAlternativeData replaces them in its own constructor.
        setPortHints(0, 1);
	}
	
	public PortCounts getPortCounts() throws TypecheckException {
		return new PortCounts(getNumInputPorts(), getNumOutputPorts());
	}

	public URL getIconResource(IconKind iconType) {
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return this.getClass().getResource("/com/melnodor/sb/adapter/iex/IEXLogo48.png");
		case PALETTE_ICON_LARGE:
			return this.getClass().getResource("/com/melnodor/sb/adapter/iex/IEXLogo32.png");
		case PALETTE_ICON_SMALL:
			return this.getClass().getResource("/com/melnodor/sb/adapter/iex/IEXLogo16.png");
		}
		// Icon kinds without a bundled image yield null.
		return null;
	}

	public abstract int getNumInputPorts();
	public abstract int getNumOutputPorts();

	public void typecheck() throws TypecheckException {
		requireInputPortCount(getNumInputPorts());

		statusPort = new StatusPort(statusPortNumber, this);
		setOutputSchema(statusPortNumber, statusPort.getSchema());
	}

	public void init() throws StreamBaseException {
		super.init();

		logger = AdapterUtil.getLogger(this, getLogLevel());
		// statusPort is still null if init runs without a prior typecheck on this instance, so
		// this guard skips the status setup in that case.
		if (statusPort != null) {
			statusPort.setSchema(getRuntimeOutputSchema(statusPortNumber));
			statusPort.setLogger(logger);
		}
	}

	public IEXTradingApiVersion getIEXTradingApiVersion() {
		return tradingApiVersion.getIEXTradingApiVersion();
	}

	public TradingApiVersion getTradingApiVersion() {
		return tradingApiVersion;
	}

	public void setTradingApiVersion(TradingApiVersion tradingApiVersion) {
		this.tradingApiVersion = tradingApiVersion;
	}

	public String getPublishableToken() {
		return publishableToken;
	}

	public void setPublishableToken(String publishableToken) {
		this.publishableToken = publishableToken;
	}

	public String getSecretToken() {
		return secretToken;
	}

	public void setSecretToken(String secretToken) {
		this.secretToken = secretToken;
	}

	public Operator.LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Operator.LogLevel level) {
		this.logLevel = level;
	}

	@Override
	public IStatusPort getStatusPort() {
		return statusPort;
	}
}
