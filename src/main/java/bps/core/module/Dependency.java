package bps.core.module;

/**
 * A dependency of a module on another module. Modules may return null instead of a list.
 */
public interface Dependency {
}
