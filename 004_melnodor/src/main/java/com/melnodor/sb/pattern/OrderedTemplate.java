/*
 * Holds a template with an optional minimum and maximum Bound, the kind extractNegations collects
 * into its output list. toString shows BEFORE only when just the maximum is set, and AFTER
 * whenever a minimum is set.
 */
package com.melnodor.sb.pattern;

public class OrderedTemplate {
  private final Template template;
  private final Bound minBound;
  private final Bound maxBound;
  public OrderedTemplate(Template t, Bound minBound, Bound maxBound) {
    this.template = t;
    this.minBound = minBound;
    this.maxBound = maxBound;
  }
  public Template getTemplate() {
    return template;
  }
  public Bound getMinBound() {
    return minBound;
  }
  public Bound getMaxBound() {
    return maxBound;
  }
  @Override
  public String toString()  {
    if (minBound == null && maxBound == null) {
      return template.toString();
    } else if (minBound == null) {
      return "(" + template + " BEFORE " + this.maxBound + ")";
    } else {      
      return "(" + template + " AFTER " + this.minBound + ")";
    }
  }
}
