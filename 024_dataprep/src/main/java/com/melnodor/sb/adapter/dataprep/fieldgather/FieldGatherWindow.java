/*
 * Models one time window, from start (inclusive) to end (exclusive), plus a later emit time, all
 * counted in a ChronoUnit and optionally truncated to that unit. fromTime opens the first window,
 * nextWindow chains the following one from the previous end, and historyWindow steps one span
 * backwards. The static offset helpers turn wall-clock time into tuple time so callers can decide
 * with shouldCreateNextWindow and shouldEmit when to roll or emit. Each window also carries the
 * fields gathered in it and a tuple.
 */
package com.melnodor.sb.adapter.dataprep.fieldgather;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public class FieldGatherWindow {
	
	private final ChronoUnit unit;
	private final long span;
	private final long hold;
	private final LocalDateTime start, end, emit;
	private final boolean truncate;
	private Tuple tuple;
	private final List<FieldGatherWindowField> windowFields;
	
	/**
	 * With truncation, 10:17:42 in MINUTES with span 5 and hold 6 gives start 10:17, end 10:22 and
	 * emit 10:23; truncatedTo only supports units up to DAYS.
	 */
	private FieldGatherWindow(LocalDateTime ldt, ChronoUnit unit, long span, long hold, boolean truncate){
		this.unit=unit;
		this.span=span;
		this.hold=hold;
		this.truncate=truncate;
		this.start=(truncate? ldt.truncatedTo(unit) : ldt);
		this.end=(truncate? ldt.truncatedTo(unit).plus(span, unit) : ldt.plus(span, unit));
		this.emit=(truncate? ldt.truncatedTo(unit).plus(hold, unit) : ldt.plus(hold, unit));
		windowFields=new ArrayList<FieldGatherWindowField>();
	}
	
	public static FieldGatherWindow fromTime(LocalDateTime ldt, ChronoUnit unit, long span, long hold, boolean truncate) {
		return new FieldGatherWindow(ldt, unit, span, hold, truncate);
	}
	
	/**
	 * The next window starts exactly at the previous end, so consecutive windows neither overlap
	 * nor leave gaps.
	 */
	public static FieldGatherWindow nextWindow(FieldGatherWindow win) {
		return new FieldGatherWindow(win.end, win.unit, win.span, win.hold, win.truncate);
	}

	public static FieldGatherWindow historyWindow(FieldGatherWindow win) {
		return new FieldGatherWindow(win.start.minus(win.span, win.unit), win.unit, win.span, win.hold, win.truncate);
	}
	
	/**
	 * Uses the system default zone, the same zone the offset helpers use.
	 */
	public static LocalDateTime toLocalDateTime(Timestamp ts) {
		return Instant.ofEpochMilli(ts.toMsecs()).atZone(ZoneId.systemDefault()).toLocalDateTime();
	}
	
	public static boolean shouldCreateNextWindow(FieldGatherWindow window, LocalDateTime now) {
		return now.isAfter(window.end) || now.isEqual(window.end);
	}
	
	/**
	 * Tuple time minus wall-clock time in milliseconds; a tuple at 12:00:05 seen at 12:00:00 gives
	 * 5000.
	 */
	public static long calculateOffset(LocalDateTime tupTs) {
		LocalDateTime now=LocalDateTime.now();
		long millisNow=now.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		long millisTup=tupTs.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return millisTup-millisNow; 
	}
	
	/**
	 * Adding that offset to now gives a clock that follows tuple time; with 5000 at 12:00:10 it
	 * returns 12:00:15.
	 */
	public static LocalDateTime currentTimeWithOffset(long offset) {
		LocalDateTime offsetLdt=LocalDateTime.now();
		return offsetLdt.plus(offset, ChronoUnit.MILLIS);
	}
	
	public void addWindowField(FieldGatherWindowField field) {
		windowFields.add(field);
	}
	
	public List<FieldGatherWindowField> getWindowFields(){
		return windowFields;
	}
	
	public LocalDateTime getStartTime() {
		return start;
	}
	
	public LocalDateTime getEndTime() {
		return end;
	}
	
	public LocalDateTime getEmitTime() {
		return emit;
	}
	
	/**
	 * Half-open check, so a time equal to end belongs to the next window.
	 */
	public boolean inSpan(LocalDateTime ldt) {
		return (ldt.isAfter(start) || ldt.isEqual(start)) && ldt.isBefore(end);
	}
	
	public boolean shouldEmit(LocalDateTime ldt) {
		return ldt.isAfter(emit);
	}
	
	public Tuple getTuple() {
		return tuple;
	}
	
	public void setTuple(Tuple tuple) {
		this.tuple=tuple;
	}
	
	@Override
	public String toString(){
		DateTimeFormatter dtf=DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
		return "Start: " + start.format(dtf) + " End: " + end.format(dtf) + " Emit: " + emit.format(dtf);
	}

}
