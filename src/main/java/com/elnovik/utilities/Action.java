package com.elnovik.utilities;

/**
 * An action run on an object, e.g. on each view of a hierarchy (ViewUtils.foreachChild).
 */
public interface Action {
    /**
     * The object is untyped, so implementations cast it themselves, e.g. to View.
     */
    void act(Object object);
}
