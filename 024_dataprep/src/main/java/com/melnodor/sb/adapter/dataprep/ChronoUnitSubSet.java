package com.melnodor.sb.adapter.dataprep;

import java.time.temporal.ChronoUnit;

/**
 * The time units offered for the interval settings of the data-preparation operators: the
 * ChronoUnit values that windows can be truncated to (LocalDateTime.truncatedTo takes none larger
 * than DAYS). Saved in the properties JSON by constant name.
 */
public enum ChronoUnitSubSet {
	MILLISECONDS(ChronoUnit.MILLIS),
	SECONDS(ChronoUnit.SECONDS),
	MINUTES(ChronoUnit.MINUTES),
	HOURS(ChronoUnit.HOURS),
	DAYS(ChronoUnit.DAYS);

	private final ChronoUnit chronoUnit;

	private ChronoUnitSubSet(ChronoUnit chronoUnit) {
		this.chronoUnit = chronoUnit;
	}

	public static ChronoUnit getChronoUnit(ChronoUnitSubSet unit) {
		return unit.chronoUnit;
	}
}
