package br.com.midatix.mascaras;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Helper class used to mask form fields with a specific format.
 * <p/>
 * Only support way is inserting the mask directly in form.
 * <p/>
 * <code>
 * Ex.: Mask.insert("###.###-##", txtCPF);
 * </code>
 */
public abstract class Mask {

    /**
     * Unmask a string that was previously mask.
     *
     * @param s String to be unmask.
     * @return String unmasked.
     */
    public static String unmask(String s) {
        // Removes only '.', '-', '/', '(' and ')' and keeps every other character. Example:
        // "123.456-78" becomes "12345678".
        return s.replaceAll("[.]", "").replaceAll("[-]", "")
                .replaceAll("[/]", "").replaceAll("[(]", "")
                .replaceAll("[)]", "");
    }

    /**
     * Applies the given mask to the field while the user types.
     * Each '#' in the mask is a placeholder for one typed character.
     *
     * @param mask   Mask pattern.
     * @param ediTxt EditText to add mask.
     * @return TextWatcher to be added to your EditText.
     */
    public static TextWatcher insert(final String mask, final EditText ediTxt) {
        return new TextWatcher() {
            boolean isUpdating;
            String old = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The text is unmasked first, so the comparison with old and the indexes into str
                // count raw characters only.
                String str = Mask.unmask(s.toString());
                String mascara = "";

                // setText below fires this callback again; that nested call only records the new
                // raw text and returns.
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }

                int i = 0;
                for (char m : mask.toCharArray()) {
                    // Separators are added only while the text grows. Example: "###.###-##" with
                    // old "12" and str "123" gives "123.".
                    if (m != '#' && str.length() > old.length()) {
                        mascara += m;
                        continue;
                    }

                    // The loop stops at the first mask position past the end of the raw text.
                    try {
                        mascara += str.charAt(i);
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }

                isUpdating = true;
                ediTxt.setText(mascara);
                // Puts the cursor at the end after the text is replaced.
                ediTxt.setSelection(mascara.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }
}
