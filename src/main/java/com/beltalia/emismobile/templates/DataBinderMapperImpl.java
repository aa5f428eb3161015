/*
 * Maps inflated layouts to their binding classes. A layout resource id is first turned into a
 * small internal id through INTERNAL_LAYOUT_ID_LOOKUP, then the root view's tag, which names the
 * resource folder variant, chooses the binding class. Unknown layout ids yield null, known ids
 * with an unknown tag throw, and collectDependencies adds the base adapters mapper so its bindings
 * are found too.
 */
package com.beltalia.emismobile.templates;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.beltalia.emismobile.templates.binding.EditImageFragmentLandBindingImpl;
import com.beltalia.emismobile.templates.binding.EditImageToolsBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ANNOTATIONTOOLBARLAYOUT = 1;

  private static final int LAYOUT_EDITIMAGEFRAGMENT = 2;

  /**
   * Internal ids start at 1 because SparseIntArray.get returns 0 for a missing key, which the
   * callers read as not handled here.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.beltalia.emismobile.templates.ResourceIds.Layout2.annotationToolBarLayout, LAYOUT_ANNOTATIONTOOLBARLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.beltalia.emismobile.templates.ResourceIds.Layout2.editImageFragment, LAYOUT_EDITIMAGEFRAGMENT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // A known layout whose root has no tag cannot be matched to a variant and fails at once.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        // Each tag pairs a resource qualifier folder with a binding class. A new layout variant
        // needs its own branch, or it falls through to the exception. The edit_image_fragment
        // variants share one binding (the other copies bind the same views).
        case  LAYOUT_ANNOTATIONTOOLBARLAYOUT: {
          // Both annotation_tool_bar_layout variants, default and sw600dp, bind through
          // EditImageToolsBinding.
          if ("layout-sw600dp/annotation_tool_bar_layout_0".equals(tag)) {
            return new EditImageToolsBinding(component, view);
          }
          if ("layout/annotation_tool_bar_layout_0".equals(tag)) {
            return new EditImageToolsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for annotation_tool_bar_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_EDITIMAGEFRAGMENT: {
          if ("layout-sw600dp-land/edit_image_fragment_0".equals(tag)) {
            return new EditImageFragmentLandBindingImpl(component, view);
          }
          if ("layout/edit_image_fragment_0".equals(tag)) {
            return new EditImageFragmentLandBindingImpl(component, view);
          }
          if ("layout-sw600dp/edit_image_fragment_0".equals(tag)) {
            return new EditImageFragmentLandBindingImpl(component, view);
          }
          if ("layout-land/edit_image_fragment_0".equals(tag)) {
            return new EditImageFragmentLandBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for edit_image_fragment is invalid. Received: " + tag);
        }
      }
    }
    // Reached when layoutId is not in the lookup.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // The multi-view form returns null for every layout; a known id only has its first view's tag
    // checked.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Dependent mapper for the base adapters (the framework module binds no layouts).
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Fully qualified because its simple name is the same as this class's.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
