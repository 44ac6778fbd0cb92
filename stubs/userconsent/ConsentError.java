// Stand-in for the user-consent service's error, handed to its failure callbacks.
package userconsent;

public final class ConsentError extends Exception {

    ConsentError(String reason) {
        super(reason);
    }
}
