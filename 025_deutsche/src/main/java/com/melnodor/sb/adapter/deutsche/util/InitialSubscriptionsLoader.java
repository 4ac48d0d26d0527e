/*
 * Reads the adapter's initial subscriptions file line by line and turns each usable line into a
 * validated Subscription. Each line has its comments stripped and is split on commas into
 * key=value pairs, which are mapped onto Subscription setters and then passed to a
 * SubscriptionValidator. A line that fails any step is reported through the status service as
 * Rejected and logged, and reading goes on with the next line. After the whole file is read, a
 * File read status and a debug log give the count, and the accepted subscriptions are returned as
 * an array.
 */
package com.melnodor.sb.adapter.deutsche.util;

import com.melnodor.sb.adapter.common.ResourceOrFile;
import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.services.interfaces.StatusService;
import com.melnodor.sb.operator.Operator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class InitialSubscriptionsLoader implements DBAdapterConstants {

	/**
	 * Private so that the class is used only through the static load method.
	 */
	private InitialSubscriptionsLoader() {
	}

	/**
	 * Load the starting subscriptions from the initial subscriptions file
	 * @param hostAdapter used for status and messaging
	 */
	public static Subscription[] load(DBAdapter hostAdapter, Operator operator) {
		SubscriptionValidator validator = new SubscriptionValidator();
		List<Subscription> subs = new ArrayList<Subscription>();

		String filename = hostAdapter.getInitialSubscriptionsFile();
		try {
			// A null or empty file name means there are no initial subscriptions: nothing is
			// opened and an empty array is returned.
			if (filename != null && filename.length() > 0) {
				// Errors opening or reading the file go to the outer catch, which logs a warning
				// and returns whatever lines were accepted before the failure.
				ResourceOrFile file = ResourceOrFile.open(filename, operator);
				InputStream input = file.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));
				String line;
				int lineNumber = 0;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					// Incremented for every line read, blank and comment-only lines included, so
					// the number reported in rejections is one-based and matches the file as
					// written.
					lineNumber++;
					// Strip comments; a doubled comment char stands for a literal one
					StringBuilder sb = new StringBuilder();
					char[] chars = line.toCharArray();
					for (int i = 0; i < chars.length; i++) {
						char c = chars[i];
						// Example: 'ccyPair=EUR##X # note' becomes 'ccyPair=EUR#X' after the trim
						// below, because a doubled '#' is kept as one and a single '#' ends the
						// line.
						if (c == INITIAL_SUBSCRIPTION_FILE_COMMENT_CHAR) {
							try {
								if (chars[i + 1] == INITIAL_SUBSCRIPTION_FILE_COMMENT_CHAR) {
									sb.append(INITIAL_SUBSCRIPTION_FILE_COMMENT_CHAR);
									i++;
								} else {
									break;
								}
							} catch (ArrayIndexOutOfBoundsException e) {
								// A '#' as the last character has nothing after it, so the index
								// read fails and the '#' is treated as the start of a comment.
								break;
							}
						} else {
							sb.append(c);
						}
					}

					line = sb.toString().trim();
					// Blank and comment-only lines are skipped without any status or log.
					if (line.length() == 0) {
						continue;
					}

					try {
						// String.split drops trailing empty strings, so 'a=1,' gives one element
						// and a line made only of commas gives none, which is the case the check
						// below catches.
						String[] subscribeElements = line.split(",");
						if (subscribeElements.length == 0) {
							throw new Exception("no key=value pairs present");
						}

						Subscription sub = null;
						if (subscribeElements.length > 0) {
							// Keys that are not given stay null, except the client name, which
							// defaults to an empty string.
							sub = new Subscription();
							sub.setClientName("");
							int position = -1;
							
							for (String keyValuePair : subscribeElements) {
								position++;
								// Only the first '=' splits the pair, so a value may itself
								// contain '='.
								int equalsIndex = keyValuePair.indexOf('=');
								if (equalsIndex == -1) {
									throw new Exception("invalid key=value pair in position " + position
											+ ": '" + keyValuePair + "'");
								}

								// Keys match case-insensitively with surrounding spaces removed;
								// values are used exactly as written, including any spaces around
								// them.
								String key = keyValuePair.substring(0, equalsIndex).toLowerCase().trim();
								String value = keyValuePair.substring(equalsIndex + 1);
								
								// Pairs are applied in file order, so a repeated key keeps its
								// last value; 'variant=Spot' replaces an earlier nearTenor with
								// SPOT, while a nearTenor that comes after it wins.
								if (key.equals("variant")) {
									sub.setVariant(VariantType.fromString(value));
								} else if (key.equals("ccypair")) {
									sub.setCcyPair(value);
								} else if (key.equals("clientname")) {
									sub.setClientName(value);
								} else if (key.equals("clientsubscriptionid")) {
									sub.setClientSubscriptionId(value);
								} else if (key.equals("side")) {
									sub.setSide(SideType.fromString(value));
								} else if (key.equals("neartenor")) {
									sub.setNearTenor(value);
								} else if (key.equals("fartenor")) {
									sub.setFarTenor(value);
								} else if (key.equals("tradingccy")) {
									sub.setTradingCcy(value);
								} else if (key.equals("nearamount")) {
									// Amounts and the historical spot must parse as doubles; a bad
									// number rejects the whole line, and the message names the
									// field.
									try {
										Double nearAmount = Double.parseDouble(value);
										sub.setNearAmount(nearAmount);
									} catch (NumberFormatException e) {
									    throw new Exception(String.format("Invalid %s: %s", "NearAmount", value));
									}
								} else if (key.equals("faramount")) {
									try {
										Double farAmount = Double.parseDouble(value);
										sub.setFarAmount(farAmount);
									} catch (NumberFormatException e) {
									    throw new Exception(String.format("Invalid %s: %s", "FarAmount", value));
									}
								} else if (key.equals("histspot")) {
									try {
										Double histSpot = Double.parseDouble(value);
										sub.setHistSpot(histSpot);
									} catch (NumberFormatException e) {
									    throw new Exception(String.format("Invalid %s: %s", "HistSpot", value));
									}
								} else if (key.equals("outrighttenor")) {
									sub.setOutrightTenor(value);
								} else {
									// The message quotes the key as written, before it was
									// lowercased.
									throw new Exception("Unrecognized key: '"
											+ keyValuePair.substring(0, equalsIndex).trim() + "'");
								}
							}
						}
						
						// Only a subscription that passes validation is kept; an exception from
						// the validator is reported in the same way as a parse error.
						validator.validateSubscription(sub);
						subs.add(sub);

					} catch (Exception e) {
						// The rejection uses the comment-stripped line as its status object and
						// puts the line number in the message.
						String info = String.format("Line %d of initial subscription file is invalid: %s",
								lineNumber, e.getMessage());
						hostAdapter.getServices().getStatusService().sendStatus(StatusService.StatusType.Subscription, line,
								STATUS_ACTION_REJECTED, info, null);
						hostAdapter.getServices().getLoggingService().warn(info);
					}
				}

				// A failure to close is ignored so that the summary status is still sent.
				try {
					input.close();
				} catch (IOException e) {
					// ignored
				}

				// Example: three accepted lines give 'Read 3 subscriptions from initial
				// subscription file ...', and one line gives the singular form.
				String info = String.format("Read %d subscription%s from initial subscription file '%s'", subs.size(),
						subs.size() == 1 ? "" : "s", filename);
				hostAdapter.getServices().getStatusService().sendStatus(StatusService.StatusType.Subscription, filename,
						STATUS_ACTION_FILE_READ, info, null);
				hostAdapter.getServices().getLoggingService().debug(info);
			}
		} catch (Exception e) {
			hostAdapter.getServices()
					.getLoggingService()
					.warn(String.format("Error processing initial susbcription file '%s': %s", filename,
							e.getMessage()));
		}

		// Returns an empty array, never null, when nothing was accepted.
		return subs.toArray(new Subscription[0]);
	}
}
