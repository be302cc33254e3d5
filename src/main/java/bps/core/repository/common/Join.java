package bps.core.repository.common;

import lombok.Getter;

/**
 * A join of the query root (or of another join alias) under an alias that conditions can use.
 * A fetch join is a plain join whose association is initialised on the results afterwards.
 */
@Getter
public class Join {

    private final String path;
    private final String alias;
    private final boolean inner;
    private final boolean fetch;

    private Join(String path, String alias, boolean inner, boolean fetch) {
        this.path = path;
        this.alias = alias;
        this.inner = inner;
        this.fetch = fetch;
    }

    public static Join joinInner(String path, String alias) {
        return new Join(path, alias, true, false);
    }

    public static Join joinLeft(String path, String alias) {
        return new Join(path, alias, false, false);
    }

    public static Join joinLeft(String path, String alias, boolean fetch) {
        return new Join(path, alias, false, fetch);
    }
}
