/*
 * Filters typed email text before an SSO lookup, and compares an email's domain with a given one.
 */
package com.vallavio.ui.login.sso;

public class SsoLoginCheckHelper {

    private final SsoLoginChecker ssoLoginChecker;

    public SsoLoginCheckHelper(SsoLoginChecker ssoLoginChecker) { this.ssoLoginChecker = ssoLoginChecker; }

    public boolean checkEmailForSso(String emailText) {
        boolean semCorrect = false;
        int i = emailText.lastIndexOf("@");
        if (i != -1) {
            int j = emailText.indexOf(".", i);
            if (j != -1 && i <= j && j-i > 1 && emailText.length() - j > 2) {
                semCorrect = true;
                ssoLoginChecker.checkDomain(emailText.substring(i+1));
            }
        }
        return semCorrect;
    }

    public boolean isSameDomain(String email, String domain2) {
        int i = email.lastIndexOf("@");
        if (i != -1) {
            // Compares the text after the last @ exactly, so a difference in case counts as a
            // different domain.
            return email.substring(i+1).equals(domain2);
        }
        return false;
    }
}
