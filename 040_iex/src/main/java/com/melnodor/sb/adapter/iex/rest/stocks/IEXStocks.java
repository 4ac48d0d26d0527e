/*
 * Routes control tuples from one input port to one of eight IEX stock request handlers, and emits
 * each handler's result tuple on that handler's own output port. Each handler object holds its own
 * enabled flag, and the enable getters and setters here only forward to it. The set of enabled
 * handlers therefore decides the output port count, the port numbering and which commands are
 * accepted. typecheck must run before tuples arrive, because it is where enabled handlers get
 * their port numbers. processTuple then picks a handler by the Command field, and handleRequest
 * reads the optional query fields, including a nested chart tuple, and passes them to that
 * handler.
 */
package com.melnodor.sb.adapter.iex.rest.stocks;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.iex.IEXBase;
import com.melnodor.sb.adapter.iex.rest.stocks.handler.AbstractIEXHandler;
import com.melnodor.sb.adapter.iex.rest.stocks.handler.ChartHandler;
import com.melnodor.sb.adapter.iex.rest.stocks.handler.ChartOptions;
import com.melnodor.sb.adapter.iex.rest.stocks.handler.DividendsHandler;
import com.melnodor.sb.adapter.iex.rest.stocks.handler.EarningsHandler;
import com.melnodor.sb.adapter.iex.rest.stocks.handler.ListHandler;
import com.melnodor.sb.adapter.iex.rest.stocks.handler.LogoHandler;
import com.melnodor.sb.adapter.iex.rest.stocks.handler.NewsHandler;
import com.melnodor.sb.adapter.iex.rest.stocks.handler.OHLCHandler;
import com.melnodor.sb.adapter.iex.rest.stocks.handler.QuoteHandler;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IEXStocks extends IEXBase {

	/**
	 * Field names of the top-level control tuple that handleRequest reads; each one is optional in
	 * the incoming schema.
	 */
	public static final String FIELD_SYMBOLS = "Symbols";
	public static final String FIELD_NEWS_RANGE = "NewsRange";
	public static final String FIELD_DIVIDENDS_RANGE = "DividensRange";
	public static final String FIELD_LIST_TYPE = "ListType";

	/**
	 * Field names inside the nested Chart tuple, which are packed into a ChartOptions object.
	 */
	public static final String FIELD_CHART = "Chart";
	public static final String FIELD_CHART_RANGE = "Range";
	public static final String FIELD_CHART_DATE = "Date";
	public static final String FIELD_CHART_RESET = "Reset";
	public static final String FIELD_CHART_SIMPLIFY = "Simplify";
	public static final String FIELD_CHART_INTERVAL = "Interval";
	public static final String FIELD_CHART_CHANGE_FROM_CLOSE = "ChangeFromClose";
	public static final String FIELD_CHART_LAST = "Last";

	private String displayName = "TIBCO StreamBase Adapter For IEX Stocks";
	private String shortDisplayName = "IEX Stocks";

	/**
	 * Every handler is built in the constructor and is never null afterwards, since the enable
	 * setters and getters call it directly.
	 */
	private NewsHandler newsHandler;
	private DividendsHandler dividendsHandler;
	private QuoteHandler quoteHandler;
	private ChartHandler chartHandler;
	private OHLCHandler ohlcHandler;
	private EarningsHandler earningsHandler;
	private LogoHandler logoHandler;
	private ListHandler listHandler;

	/**
	 * Handlers must exist before any enable setter runs, because the setter writes the flag into
	 * the handler. The port hints 1 and 9 match the single input port and the largest output
	 * count, which is 1 plus all eight handlers enabled.
	 */
	public IEXStocks() {
		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		setPortHints(1, 9);
		newsHandler = new NewsHandler(this);
		dividendsHandler = new DividendsHandler(this);
		quoteHandler = new QuoteHandler(this);
		chartHandler = new ChartHandler(this);
		ohlcHandler = new OHLCHandler(this);
		earningsHandler = new EarningsHandler(this);
		logoHandler = new LogoHandler(this);
		listHandler = new ListHandler(this);
	}

	@Override
	public int getNumInputPorts() {
		return 1;
	}

	@Override
	public int getNumOutputPorts() {
		int outputPortcount = 1;
		if (getEnableNews()) {
			outputPortcount++;
		}
		if (getEnableDividends()) {
			outputPortcount++;
		}
		if (getEnableQuote()) {
			outputPortcount++;
		}
		if (getEnableChart()) {
			outputPortcount++;
		}
		if (getEnableOhlc()) {
			outputPortcount++;
		}
		if (getEnableEarnings()) {
			outputPortcount++;
		}
		if (getEnableLogo()) {
			outputPortcount++;
		}
		if (getEnableList()) {
			outputPortcount++;
		}
		return outputPortcount;
	}

	/**
	 * With mainName "Foo" the schema is named "FooChartControlSchema"; an empty mainName gives an
	 * unnamed schema. The Range field's description lists the ranges that chartHandler reports.
	 */
	private Schema createChartControlSchema(String mainName) {
		return new Schema(mainName.length() > 0 ? mainName + "ChartControlSchema" : "", new Schema.Field[] {
				new Schema.Field(FIELD_CHART_RANGE, String.join(",", chartHandler.getAvailableRanges()), CompleteDataType.forString()),
				new Schema.Field(FIELD_CHART_DATE, "Data by minute for a specified date if available, if specified range will be ignored.",
						CompleteDataType.forTimestamp()),
				new Schema.Field(FIELD_CHART_RESET, "If true, 1d chart will reset at midnight instead of the default behavior of 9:30am ET.",
						CompleteDataType.forBoolean()),
				new Schema.Field(FIELD_CHART_SIMPLIFY,
						"If true, runs a polyline simplification using the Douglas-Peucker algorithm. This is useful if plotting sparkline charts.",
						CompleteDataType.forBoolean()),
				new Schema.Field(FIELD_CHART_INTERVAL, "If passed, chart data will return every Nth element", CompleteDataType.forInt()),
				new Schema.Field(FIELD_CHART_CHANGE_FROM_CLOSE,
						"If true, ChangeOverTime and MarketChangeOverTime will be relative to previous day close instead of the first value",
						CompleteDataType.forBoolean()),
				new Schema.Field(FIELD_CHART_LAST, "If passed, chart data will return the last N elements", CompleteDataType.forInt()) });
	}

	/**
	 * The Chart field embeds the chart control schema as a nested tuple, so both schemas derive
	 * their names from the same mainName. The Command description passes false, so it lists all
	 * eight commands whether or not they are enabled.
	 */
	private Schema createControlSchema(String mainName) {
		return new Schema(mainName.length() > 0 ? mainName + "ControlSchema" : "", new Schema.Field[] {
				new Schema.Field("Command", getHumandReadableCommands(false), CompleteDataType.forString()),
				new Schema.Field(FIELD_NEWS_RANGE, "Number between 1 and 50. Default is 10", CompleteDataType.forInt()),
				new Schema.Field(FIELD_DIVIDENDS_RANGE, String.join(",", dividendsHandler.getAvailableRanges()), CompleteDataType.forString()),
				new Schema.Field(FIELD_CHART, CompleteDataType.forTuple(createChartControlSchema(mainName))),
				new Schema.Field(FIELD_LIST_TYPE, String.join(",", listHandler.getAvailableListTypes()), CompleteDataType.forString()),
				new Schema.Field(FIELD_SYMBOLS, "A list of symbols for this query", CompleteDataType.forStringList()) });
	}

	/**
	 * With checkEnabled true, only enabled commands are listed, in the same order processTuple
	 * tests them; with false, the fixed full list is returned. The result is comma-joined, for
	 * example "News, Chart".
	 */
	private String getHumandReadableCommands(boolean checkEnabled) {
		List<String> commands = new ArrayList<>();
		if (checkEnabled) {
			if (getEnableNews()) {
				commands.add("News");
			}
			if (getEnableDividends()) {
				commands.add("Dividends");
			}
			if (getEnableEarnings()) {
				commands.add("Earnings");
			}
			if (getEnableQuote()) {
				commands.add("Quote");
			}
			if (getEnableChart()) {
				commands.add("Chart");
			}
			if (getEnableOhlc()) {
				commands.add("OHLC");
			}
			if (getEnableLogo()) {
				commands.add("Logo");
			}
			if (getEnableList()) {
				commands.add("List");
			}
		} else {
			commands = Arrays.asList("News", "Dividends", "Logo", "Earnings",
					"Quote", "Chart", "OHLC", "List");
		}
		return String.join(", ", commands);
	}

	/**
	 * Returns the chart schema first and the full control schema second, both named from mainName.
	 */
	public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[] { createChartControlSchema(mainName), createControlSchema(mainName) };
	}

	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();

		// Checks input port 0 against the unnamed control schema, so a mismatched input fails at
		// typecheck rather than during processing.
		AdapterUtil.validateSchema(this, "",
				createControlSchema(""), getInputSchema(0), true, 0,
				"Control", true, false, null);

		// Port numbers are given out from 1 in this fixed order, skipping disabled handlers. The
		// count therefore matches getNumOutputPorts, and the highest port assigned is that count
		// minus one. Changing this order renumbers the output ports that downstream users depend
		// on.
		int port = 1;
		if (getEnableNews()) {
			newsHandler.setPort(port++);
			setOutputSchema(newsHandler.getPort(), newsHandler.getSchema());
		}
		if (getEnableDividends()) {
			dividendsHandler.setPort(port++);
			setOutputSchema(dividendsHandler.getPort(), dividendsHandler.getSchema());
		}
		if (getEnableEarnings()) {
			earningsHandler.setPort(port++);
			setOutputSchema(earningsHandler.getPort(), earningsHandler.getSchema());
		}
		if (getEnableQuote()) {
			quoteHandler.setPort(port++);
			setOutputSchema(quoteHandler.getPort(), quoteHandler.getSchema());
		}
		if (getEnableChart()) {
			chartHandler.setPort(port++);
			setOutputSchema(chartHandler.getPort(), chartHandler.getSchema());
		}
		if (getEnableOhlc()) {
			ohlcHandler.setPort(port++);
			setOutputSchema(ohlcHandler.getPort(), ohlcHandler.getSchema());
		}
		if (getEnableLogo()) {
			logoHandler.setPort(port++);
			setOutputSchema(logoHandler.getPort(), logoHandler.getSchema());
		}
		if (getEnableList()) {
			listHandler.setPort(port++);
			setOutputSchema(listHandler.getPort(), listHandler.getSchema());
		}
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// A missing or null Command field becomes an empty string, which matches no branch and
		// ends in the error status.
		String command = ((tuple.getSchema().hasField("Command")) && !tuple.isNull("Command")
				? tuple.getString("Command")
				: "");

		// The match ignores case, so "quote" also selects the quote handler. A command naming a
		// disabled handler falls through to the error branch just like an unknown one.
		if (getEnableNews() && command.equalsIgnoreCase("News")) {
			handleRequest(newsHandler, tuple);
		} else if (getEnableDividends() && command.equalsIgnoreCase("Dividends")) {
			handleRequest(dividendsHandler, tuple);
		} else if (getEnableEarnings() && command.equalsIgnoreCase("Earnings")) {
			handleRequest(earningsHandler, tuple);
		} else if (getEnableQuote() && command.equalsIgnoreCase("Quote")) {
			handleRequest(quoteHandler, tuple);
		} else if (getEnableChart() && command.equalsIgnoreCase("Chart")) {
			handleRequest(chartHandler, tuple);
		} else if (getEnableOhlc() && command.equalsIgnoreCase("OHLC")) {
			handleRequest(ohlcHandler, tuple);
		} else if (getEnableLogo() && command.equalsIgnoreCase("Logo")) {
			handleRequest(logoHandler, tuple);
		} else if (getEnableList() && command.equalsIgnoreCase("List")) {
			handleRequest(listHandler, tuple);
		} else {
			// Reports the bad command on the status port and lists only the currently enabled
			// commands as valid; no output tuple is sent.
			getStatusPort().onStatus(Operator.LogLevel.ERROR, "Command Error", new String[] { "Control", command, "Error",
					String.format("Invalid command, valid commands are: %s", getHumandReadableCommands(true)) });
		}
	}

	/**
	 * Each optional field is read only when the schema has it and its value is non-null; otherwise
	 * null is passed. The handler therefore sees an absent field and an explicit null in the same
	 * way.
	 */
	private void handleRequest(AbstractIEXHandler handler, Tuple tuple) throws StreamBaseException {
		List<?> symbols = ((tuple.getSchema().hasField(FIELD_SYMBOLS)) && !tuple.isNull(FIELD_SYMBOLS) ? tuple.getList(FIELD_SYMBOLS) : null);

		Integer newsRange = ((tuple.getSchema().hasField(FIELD_NEWS_RANGE)) && !tuple.isNull(FIELD_NEWS_RANGE)
				? tuple.getInt(FIELD_NEWS_RANGE)
				: null);

		String dividensRange = ((tuple.getSchema().hasField(FIELD_DIVIDENDS_RANGE)) && !tuple.isNull(FIELD_DIVIDENDS_RANGE)
				? tuple.getString(FIELD_DIVIDENDS_RANGE)
				: null);

		String listType = ((tuple.getSchema().hasField(FIELD_LIST_TYPE)) && !tuple.isNull(FIELD_LIST_TYPE)
				? tuple.getString(FIELD_LIST_TYPE)
				: null);

		// chartOptions stays null unless a non-null Chart sub-tuple is present. Within that
		// sub-tuple, each option is null-filled independently, so one missing field does not drop
		// the others.
		ChartOptions chartOptions = null;
		if ((tuple.getSchema().hasField(FIELD_CHART)) && !tuple.isNull(FIELD_CHART)) {
			Tuple chartTuple = tuple.getTuple(FIELD_CHART);

			String chartRange = ((chartTuple.getSchema().hasField(FIELD_CHART_RANGE)) && !chartTuple.isNull(FIELD_CHART_RANGE)
					? chartTuple.getString(FIELD_CHART_RANGE)
					: null);
			Timestamp chartDate = ((chartTuple.getSchema().hasField(FIELD_CHART_DATE)) && !chartTuple.isNull(FIELD_CHART_DATE)
					? chartTuple.getTimestamp(FIELD_CHART_DATE)
					: null);
			Boolean chartReset = ((chartTuple.getSchema().hasField(FIELD_CHART_RESET)) && !chartTuple.isNull(FIELD_CHART_RESET)
					? chartTuple.getBoolean(FIELD_CHART_RESET)
					: null);
			Boolean chartSimplify = ((chartTuple.getSchema().hasField(FIELD_CHART_SIMPLIFY)) && !chartTuple.isNull(FIELD_CHART_SIMPLIFY)
					? chartTuple.getBoolean(FIELD_CHART_SIMPLIFY)
					: null);

			Integer chartInterval = ((chartTuple.getSchema().hasField(FIELD_CHART_INTERVAL)) && !chartTuple.isNull(FIELD_CHART_INTERVAL)
					? chartTuple.getInt(FIELD_CHART_INTERVAL)
					: null);
			Boolean chartChangeFromClose = ((chartTuple.getSchema().hasField(FIELD_CHART_CHANGE_FROM_CLOSE)) && !chartTuple.isNull(FIELD_CHART_CHANGE_FROM_CLOSE)
					? chartTuple.getBoolean(FIELD_CHART_CHANGE_FROM_CLOSE)
					: null);

			Integer chartLast = ((chartTuple.getSchema().hasField(FIELD_CHART_LAST)) && !chartTuple.isNull(FIELD_CHART_LAST)
					? chartTuple.getInt(FIELD_CHART_LAST)
					: null);

			chartOptions = new ChartOptions(chartRange, chartDate, chartReset, chartSimplify, chartInterval, chartChangeFromClose, chartLast);
		}

		// The same five arguments go to every handler, whichever command was chosen.
		Tuple output = handler.request(symbols, newsRange, dividensRange, chartOptions, listType);
		// Output is sent only when the handler returned a tuple, is still enabled, and has a port
		// set by typecheck.
		if (output != null && handler.getEnabled() && handler.getPort() >= 0) {
			sendOutput(handler.getPort(), output);
		}
	}

	////////////////////////////////////////// getter and setters

	public void setEnableNews(boolean enabled) {
		newsHandler.setEnabled(enabled);
	}

	public boolean getEnableNews() {
		return newsHandler.getEnabled();
	}

	public void setEnableLogo(boolean enabled) {
		logoHandler.setEnabled(enabled);
	}

	public boolean getEnableLogo() {
		return logoHandler.getEnabled();
	}

	public void setEnableDividends(boolean enabled) {
		dividendsHandler.setEnabled(enabled);
	}

	public boolean getEnableDividends() {
		return dividendsHandler.getEnabled();
	}

	public void setEnableEarnings(boolean enabled) {
		earningsHandler.setEnabled(enabled);
	}

	public boolean getEnableEarnings() {
		return earningsHandler.getEnabled();
	}

	public void setEnableQuote(boolean enabled) {
		quoteHandler.setEnabled(enabled);
	}

	public boolean getEnableQuote() {
		return quoteHandler.getEnabled();
	}

	public void setEnableChart(boolean enabled) {
		chartHandler.setEnabled(enabled);
	}

	public boolean getEnableChart() {
		return chartHandler.getEnabled();
	}

	public void setEnableOhlc(boolean enabled) {
		ohlcHandler.setEnabled(enabled);
	}

	public boolean getEnableOhlc() {
		return ohlcHandler.getEnabled();
	}

	public void setEnableList(boolean enabled) {
		listHandler.setEnabled(enabled);
	}

	public boolean getEnableList() {
		return listHandler.getEnabled();
	}

}
