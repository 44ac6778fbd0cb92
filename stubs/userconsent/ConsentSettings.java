// Stand-in for the user-consent service's settings type; ConsentManager never fills it.
package userconsent;

public final class ConsentSettings {
}
