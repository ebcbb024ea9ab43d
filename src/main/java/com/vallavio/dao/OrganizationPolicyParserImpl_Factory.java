/*
 * Dagger factory held as a single enum constant; create returns that constant, and each get builds
 * a new parser.
 */
package com.vallavio.dao;

import dagger.internal.Factory;

public enum OrganizationPolicyParserImpl_Factory implements Factory<OrganizationPolicyParserImpl> {
    INSTANCE;


  @Override public OrganizationPolicyParserImpl get() {
    return new OrganizationPolicyParserImpl();
  }

  public static Factory<OrganizationPolicyParserImpl> create() {
    return INSTANCE;
  }
}
