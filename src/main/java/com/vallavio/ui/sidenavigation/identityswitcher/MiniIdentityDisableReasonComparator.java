package com.vallavio.ui.sidenavigation.identityswitcher;

import java.util.Comparator;

/**
 * Puts identities whose disableReason is 1, -1 or -2 first. For example, lhs 0 against rhs 1
 * returns 1, so lhs sorts after.
 */
public class MiniIdentityDisableReasonComparator implements Comparator<MiniIdentity> {
  public static final MiniIdentityDisableReasonComparator INSTANCE = new MiniIdentityDisableReasonComparator();

  @Override
  public int compare(MiniIdentity lhs, MiniIdentity rhs) {
    int rv;
    if (lhs.disableReason == rhs.disableReason) {
      // Equal reasons compare as 0, so a stable sort keeps their order.
      rv = 0;
    } else if (rhs.disableReason == 1
        || rhs.disableReason == -1
        || rhs.disableReason == -2) {
      rv = 1;
    } else {
      rv = -1;
    }
    return rv;
  }
}
