/*
 * Checks form fields: when a check fails, it sets an error message on the field and returns false;
 * otherwise it returns true.
 */
package com.valtavo.iprovpn.utils;

import android.widget.EditText;

public class Validations {
    public boolean isValidText(EditText editText, String text) {
        // Collapsing whitespace and trimming make a field that holds only spaces or newlines count
        // as empty. text names the field in the message, as in "Email is Empty".
        if (editText.getText().toString().replaceAll("\\s+", " ").trim().isEmpty()) {

            editText.setError(text + " is Empty");
            return false;
        }

        return true;
    }

    public boolean isValidPassword(EditText editText) {

        String password = editText.getText().toString().trim();
        // Accepts three or more characters after trimming: "ab" fails and "abc" passes.
        if (null == password || password.length() < 3) {
            editText.setError("Should be greater than 3!");
            return false;
        }
        return true;
    }

    public boolean isValidPassword(EditText editText, EditText confirmEditText) {

        String password = editText.getText().toString().trim();
        String confirmPassword = confirmEditText.getText().toString().trim();

        if (password.length() < 3) {
            editText.setError("Should be greater than 3!");
            return false;
        } else if (!confirmPassword.equals(password)) {
            // The mismatch error is set on the first field, not on the confirmation field.
            editText.setError("Passwords doesn't match");
            return false;
        }

        return true;
    }
}
