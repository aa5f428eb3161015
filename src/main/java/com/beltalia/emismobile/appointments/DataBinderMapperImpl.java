/*
 * Maps a layout resource id and its root view to the generated binding for that layout. Only the
 * appointment notes layout is registered, under local key 1, and the root view's tag then picks
 * either the sw600dp binding or the default one. Layouts that are not registered yield null.
 * collectDependencies returns the base adapters mapper as its only dependency.
 */
package com.beltalia.emismobile.appointments;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.beltalia.emismobile.appointments.layout.AppointmentNotesFragmentBindingImpl;
import com.beltalia.emismobile.appointments.layout.AppointmentNotesFragmentSw600dpBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Keys are layout resource ids and values are local switch keys. SparseIntArray.get returns 0
   * for a missing key, which the > 0 checks treat as an unknown layout.
   */
  private static final SparseIntArray LAYOUT_IDS = new SparseIntArray(1);

  static {
    LAYOUT_IDS.put(com.beltalia.emismobile.appointments.AppointmentsResources.LayoutIds.APPOINTMENT_NOTES_FRAGMENT, 1);
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    int localizedLayoutId = LAYOUT_IDS.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A registered layout inflated without a data binding tag cannot be matched to a variant, so
      // it throws instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // The sw600dp tag is checked first. Any tag that matches neither variant of this layout
          // throws IllegalArgumentException.
          if ("layout-sw600dp/appointment_notes_fragment_0".equals(tag)) {
            return new AppointmentNotesFragmentSw600dpBindingImpl(bindingComponent, view);
          }
          if ("layout/appointment_notes_fragment_0".equals(tag)) {
            return new AppointmentNotesFragmentBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for appointment_notes_fragment is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Only the first root's tag is checked. A registered layout whose first root has no tag
    // throws, and every other path ends at the null return.
    int localizedLayoutId = LAYOUT_IDS.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public final List<DataBinderMapper> collectDependencies(
      ) {
    // The baseAdapters mapper; the framework package binds no layouts.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
