package app.ixvevo;

import java.security.GeneralSecurityException;

/**
 * Stand-in: the app's decoder of its hidden strings is not part of this code, and none is
 * written here. decrypt always fails, so callers keep the text they passed in.
 */
public class PhCyber {

    public static String decrypt(String password, String salt, String text) throws GeneralSecurityException {
        throw new GeneralSecurityException("no decoder in this build");
    }
}
