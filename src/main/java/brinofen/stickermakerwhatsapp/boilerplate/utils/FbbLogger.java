/*
 * Logging contract with separate calls for plain, warning and error messages.
 */
package brinofen.stickermakerwhatsapp.boilerplate.utils;

public interface FbbLogger {
    void log(String message);

    void logWarning(String message);

    void logError(String message);
}
