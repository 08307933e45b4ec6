package w.config.mapper;

/**
 * Turns a raw stored value (a scalar, a list or a map) into a T.
 */
@FunctionalInterface
public interface Mapper<T> {
    T map(Object raw);
}
