package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * The value that stands for zero in one column of the data source's results.
 */
public final class ZeroValue extends Configuration {

	/** The column, counting from 1. */
	@Configuration.Mandatory int index;

	@Configuration.Mandatory String value;
}
