/*
 * Wraps a commons-cli Options set. The constructor registers each given Option, and the static
 * factories build options from a long name and a one-character short flag. parse runs a fresh
 * DefaultParser over the registered options.
 */
package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.org.apache.commons.cli.CommandLine;
import com.melnodor.org.apache.commons.cli.DefaultParser;
import com.melnodor.org.apache.commons.cli.Option;
import com.melnodor.org.apache.commons.cli.Options;
import com.melnodor.org.apache.commons.cli.ParseException;

public class OptionParser {
  private final Options options;

  public OptionParser(Option... opts) {
    options = new Options();
    for (final Option o : opts) {
      options.addOption(o);
    }
  }

  public static Option argOption(final String longOpt, final char flag) {
    return new Option(Character.toString(flag), longOpt, true, null);
  }

  public static Option multiArgOption(final String longOpt, final char flag) {
    final Option option = new Option(Character.toString(flag), longOpt, true, null);

    // With unlimited values, the option takes every following argument until the next option
    // token.
    option.setArgs(Option.UNLIMITED_VALUES);

    return option;
  }

  public static Option flagOption(final String longOpt, final char flag) {
    return new Option(Character.toString(flag), longOpt, false, null);
  }

  public CommandLine parse(String[] arguments) throws ParseException {
    final DefaultParser p = new DefaultParser();
    return p.parse(options, arguments);
  }

}
