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
    if (isPriority(lhs.disableReason) == isPriority(rhs.disableReason)) {
      // Reasons on the same side of the priority set compare as 0, so a stable sort keeps their order.
      rv = 0;
    } else if (isPriority(rhs.disableReason)) {
      rv = 1;
    } else {
      rv = -1;
    }
    return rv;
  }

  private static boolean isPriority(int disableReason) {
    return disableReason == 1 || disableReason == -1 || disableReason == -2;
  }
}
