// Stand-in for the data-binding runtime's androidx.databinding.DataBindingComponent (runtime AAR not
// served): the holder of binding adapters; the app has none, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
