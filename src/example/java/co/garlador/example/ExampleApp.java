package co.garlador.example;

import android.app.Application;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorConfig;
import co.garlador.stub.ApiServer;

import java.io.IOException;

/**
 * The host app: starts the server stand-in on this machine, points the SDK at it and starts the
 * SDK with an event listener that prints what it hears.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            System.setProperty("garlador.api.url", ApiServer.start().url());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Garlador.start(this, "demo", new GarladorConfig()
            .eventListener(event -> System.out.println("event: " + event)));
    }
}
