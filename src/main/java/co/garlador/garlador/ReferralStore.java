package co.garlador.garlador;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the _m value of a link into a {@link ReferralCode}: the first 16 characters are the
 * sharer's user id, the rest the share id.
 */
class ReferralStore {
    private static final int USER_ID_LENGTH = 16;
    private final Map<String, ReferralCode> codes = new HashMap<>();

    synchronized ReferralCode getReferralCode(String value) {
        ReferralCode code = codes.get(value);
        if (code == null) {
            if (value == null || value.length() <= USER_ID_LENGTH) {
                code = new ReferralCode(value, null);
            } else {
                code = new ReferralCode(value.substring(0, USER_ID_LENGTH), value.substring(USER_ID_LENGTH));
            }
            codes.put(value, code);
        }
        return code;
    }
}
