package brinofen.stickermakerwhatsapp;

import java.io.File;

import brinofen.backend.BackendStandIn;
import brinofen.stickermakerwhatsapp.boilerplate.base.FbbApplication;

/**
 * The app as the tests and the launcher start it (robolectric.properties): the backend stand-in
 * runs on loopback, and the app's server settings point at it before FbbApplication's own
 * start-up calls.
 */
public class TestFbbApplication extends FbbApplication {

    private static BackendStandIn backend;

    public static synchronized BackendStandIn backend() {
        if (backend == null) {
            try {
                backend = new BackendStandIn(new File("stubs/backend-data")).start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    @Override
    public void onCreate() {
        BackendStandIn.pointAppAt(backend().baseUrl(), this);
        super.onCreate();
    }
}
