/*
 * Carries a compact summary of one identity in final fields. The presenter shows name and either
 * organization or email, and disableReason is the field the priority comparator sorts on.
 */
package com.vallavio.ui.sidenavigation.identityswitcher;

public class MiniIdentity {
  public final long id;
  public final String identityId;
  public final String name;
  public final String email;
  public final String organization;
  public final int disableReason;
  public final String recoveryKeyLabel;

  MiniIdentity(long id, String identityId, String name, String email, String organization, int disableReason, String recoveryKeyLabel) {
    this.id = id;
    this.identityId = identityId;
    this.name = name;
    this.organization = organization;
    this.email = email;
    this.disableReason = disableReason;
    this.recoveryKeyLabel = recoveryKeyLabel;
  }
}
