// Stand-in for the host configuration tool: keeps the result of a builder once per loaded
// configuration.
package dreisoft.tresos.datamodel2.api.model;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

public class Cache<T> {

    private final Function<DCtxt, T> builder;

    // results by the root of the configuration they were built from
    private final Map<DCtxt, T> results = new WeakHashMap<>();

    public Cache(Function<DCtxt, T> builder) {
        this.builder = builder;
    }

    // runs the builder the first time for the configuration of ctxt and returns the kept result after
    public T get(DCtxt ctxt) {
        return results.computeIfAbsent(ctxt.root, root -> builder.apply(ctxt));
    }
}
