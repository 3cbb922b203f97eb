/*
 * Checks the trimmed text of an EditText against a rule and returns true or false. Each check
 * clears any earlier error and sets an error message on the field when it fails. validateRequired
 * is the base check. validateRegex and validateEquals call it only when blanks are not allowed,
 * then test just non-empty text, so blank text passes when canBlank is true. The email, phone and
 * username checks each pass a pattern to validateRegex.
 */
package com.galveto.yellow.util;

import android.widget.EditText;

import java.util.regex.Pattern;

public class Validation {

    public static boolean validateRequired(EditText ed) {
        String text = ed.getText().toString().trim();
        ed.setError(null);
        if (text.length() == 0) {
            ed.setError("required");
            return false;
        }
        return true;
    }

    public static boolean validateRegex(EditText ed, String regex,
                                        String errMsg, boolean canBlank) {

        String text = ed.getText().toString().trim();
        ed.setError(null);
        if (!canBlank && !validateRequired(ed))
            return false;

        // Pattern.matches needs the whole trimmed text to match, not just a part of it.
        if (text.length() > 0 && !Pattern.matches(regex, text)) {
            ed.setError(errMsg);
            return false;
        }
        return true;

    }

    public static boolean validateEmail(EditText ed, boolean canBlank) {
        String emailRegex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return validateRegex(ed, emailRegex, "invalid email", canBlank);
    }

    public static boolean validateEquals(EditText ed, String value, String errMsg, boolean canBlank) {

        String text = ed.getText().toString().trim();
        ed.setError(null);
        if (!canBlank && !validateRequired(ed))
            return false;

        if (text.length() > 0 && !value.equals(text)) {
            ed.setError(errMsg);
            return false;
        }
        return true;
    }

    public static boolean validatePhone(EditText ed, boolean canBlank) {
        // Accepts exactly three digits, a hyphen and seven digits, e.g. "123-4567890".
        String regex = "\\d{3}-\\d{7}";
        return validateRegex(ed, regex, "##########", canBlank);
    }

    public static boolean validateUsername(EditText ed, boolean canBlank) {
        String regex = "^[A-Za-z0-9.]{3,32}$";
        return validateRegex(ed, regex, "Must be a minimum of 3 characters without any special characters (except '.').", canBlank);
    }


}
