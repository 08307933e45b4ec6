package w.config;

/**
 * Thrown by a read without a fallback when the key is missing.
 */
public class ConfigMissingKeyException extends RuntimeException {
    public ConfigMissingKeyException(final String key) {
        super("Missing config key: " + key);
    }
}
