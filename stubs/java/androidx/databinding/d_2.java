// Stand-in: DataBindingComponent under the name some bindings use (minified name of the runtime).
// DataBindingComponent extends it, so either can be passed where this is asked for.
package androidx.databinding;

public interface d_2 {
}
