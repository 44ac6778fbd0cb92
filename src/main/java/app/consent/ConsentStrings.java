/*
 * String resource ids for the consent dialog's title, message, and accept and decline buttons.
 */
package app.consent;

public abstract class ConsentStrings {

    public static int messageId = 2131886144;
    public static int negativeButtonId = 2131886145;
    public static int positiveButtonId = 2131886146;
    public static int titleId = 2131886147;
}
