package com.vallavio.util;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address: a local part, one '@' and a domain with at least one dot.
 */
public class EmailValidator {

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
            "\\@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
            "(" +
            "\\." +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
            ")+"
    );

    public static boolean isValid(String email) {
        return email != null && EMAIL_ADDRESS_PATTERN.matcher(email.trim()).matches();
    }
}
