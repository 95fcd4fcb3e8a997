/*
 * Builds a JSF navigation outcome by appending query parameters to a base outcome held in one
 * StringBuilder. The first parameter is prefixed with '?' and each later one with '&', tracked by
 * a flag that is set on first use. facesRedirect goes through the same addParam path but appends
 * its parameter only on its first call, and build returns the text accumulated so far.
 */
package com.jalvilia.rapiddeploy.faces.internal;

import com.jalvilia.rapiddeploy.faces.OutcomeBuilder;

/**
 * Class used to generate JSF navigation outcomes.
 */
public class DefaultOutcomeBuilder implements OutcomeBuilder {

  private static final char QUESTION = '?';
  private static final char AMPERSAND = '&';
  private static final char EQUALS = '=';
  private static final String FACES_REDIRECT_KEY = "faces-redirect";
  private static final String FACES_REDIRECT_VALUE = "true";

  private final StringBuilder stringBuilder;
  /**
   * Set by facesRedirect so that repeated calls do not append the redirect parameter twice.
   */
  private boolean facesRedirectAdded = false;
  private boolean parameterAdded = false;

  /**
   * Has a side effect: the first call sets parameterAdded, so call it exactly once per appended
   * parameter. Example: base "home", then addParam("a","1") and addParam("b","2"), gives
   * "home?a=1&b=2".
   */
  private char questionOrApmersand() {
    if (parameterAdded) {
      return AMPERSAND;
    }
    parameterAdded = true;
    return QUESTION;
  }

  /**
   * Construct a new outcome builder using the specified base outcome.
   * 
   * @param outcome the base outcome.
   */
  public DefaultOutcomeBuilder(final String outcome) {
    this.stringBuilder = new StringBuilder(outcome);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OutcomeBuilder facesRedirect() {
    if (!this.facesRedirectAdded) {
      addParam(FACES_REDIRECT_KEY, FACES_REDIRECT_VALUE);
      this.facesRedirectAdded = true;
    }
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OutcomeBuilder addParam(final String key, final String value) {
    // Key and value are appended exactly as given, with no URL encoding.
    this.stringBuilder.append(questionOrApmersand()).append(key).append(EQUALS).append(value);
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String build() {
    return this.stringBuilder.toString();
  }
}
