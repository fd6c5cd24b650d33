package co.garlador.garlador;

/**
 * A Garlador link split into its referral value and the link without it.
 */
class ParsedLink {
    /**
     * The _m value: the sharer's user id followed by the share id; null when the link has none.
     */
    final String userId;
    final String url;

    ParsedLink(String userId, String url) {
        this.userId = userId;
        this.url = url;
    }
}
