/*
 * Chooses the data binding class for three care record layouts. A layout resource id is first
 * mapped to an internal index from 1 to 3. The root view's tag then picks the class, with separate
 * classes for the default and sw600dp variants of two of the layouts. Unknown layout ids yield
 * null, a known layout with no tag throws RuntimeException, and an unrecognised tag throws
 * IllegalArgumentException.
 */
package com.beltalia.emismobile.carerecord;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.beltalia.emismobile.carerecord.binding.CarePlanFormBinding;
import com.beltalia.emismobile.carerecord.binding.CarePlanItemBinding;
import com.beltalia.emismobile.carerecord.binding.CareRecordBindingImpl;
import com.beltalia.emismobile.carerecord.binding.RecordUrgencyBinding;
import com.beltalia.emismobile.carerecord.binding.UrgencyFormBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * SparseIntArray.get returns 0 for missing keys, so indices start at 1 and any value of 0
     * means the layout is not handled here.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(3);

    static {
        layoutIds.put(CareRecordResources.LayoutIds.fragmentEditCarePlanDetail, 1);
        layoutIds.put(CareRecordResources.LayoutIds.fragmentEndCarePlanPopup, 2);
        layoutIds.put(CareRecordResources.LayoutIds.fragmentInboundReferral, 3);
    }

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Example: the fragmentInboundReferral id resolves to 3, and the tag
        // "layout/fragment_inbound_referral_0" then selects UrgencyFormBinding.
        int resolvedLayout = layoutIds.get(layoutId);
        if (resolvedLayout > 0) {
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            if (resolvedLayout == 1) {
                if ("layout/fragment_edit_care_plan_detail_0".equals(tag)) {
                    return new CareRecordBindingImpl(component, view);
                }
                // The sw600dp tag marks the large-screen variant of the same layout, which has its
                // own binding class.
                if ("layout-sw600dp/fragment_edit_care_plan_detail_0".equals(tag)) {
                    return new CarePlanFormBinding(component, view);
                }
                throw new IllegalArgumentException("The tag for fragment_edit_care_plan_detail is invalid. Received: " + tag);
            } else if (resolvedLayout == 2) {
                if ("layout/fragment_end_care_plan_popup_0".equals(tag)) {
                    return new CarePlanItemBinding(component, view);
                }
                throw new IllegalArgumentException("The tag for fragment_end_care_plan_popup is invalid. Received: " + tag);
            } else if (resolvedLayout == 3) {
                if ("layout/fragment_inbound_referral_0".equals(tag)) {
                    return new UrgencyFormBinding(component, view);
                }
                if ("layout-sw600dp/fragment_inbound_referral_0".equals(tag)) {
                    return new RecordUrgencyBinding(component, view);
                }
                throw new IllegalArgumentException("The tag for fragment_inbound_referral is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // For multi-root layouts, only the first view's tag is checked; no binding is ever built
        // here and the result is always null.
        if (views != null && views.length != 0 && layoutIds.get(layoutId) > 0 && views[0].getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    @Override
    public final List<DataBinderMapper> collectDependencies() {
        // Only the base adapters mapper is added, despite the initial capacity of 3.
        ArrayList<DataBinderMapper> result = new ArrayList<>(3);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
