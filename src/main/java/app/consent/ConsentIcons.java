/*
 * Holds a single mutable static drawable id that the in-app consent dialog uses as its icon.
 */
package app.consent;

public abstract class ConsentIcons {

    public static int iconId = 2131230901;
}
