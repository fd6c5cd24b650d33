package co.garlador.garlador;

/**
 * What the app key determines: the domain of the app's links.
 */
class AppConfig {
    private final String appKey;

    private AppConfig(String appKey) {
        this.appKey = appKey;
    }

    static AppConfig create(String appKey) {
        return new AppConfig(appKey);
    }

    String getAppKey() {
        return appKey;
    }

    String getLinkDomain() {
        return appKey + ".sdk.example";
    }
}
