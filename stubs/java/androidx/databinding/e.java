// Stand-in: DataBindingUtil under the name some bindings use (minified name of the runtime);
// a() is getDefaultComponent().
package androidx.databinding;

public final class e {
    private e() {
    }

    public static DataBindingComponent a() {
        return DataBindingUtil.getDefaultComponent();
    }
}
