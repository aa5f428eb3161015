/*
 * Data binding mapper for the app module that binds no layouts itself. Because layoutIds is empty,
 * get returns 0 for every id, so neither getDataBinder overload throws and both return null. The
 * bindings must therefore come from the mappers returned by collectDependencies.
 */
package com.beltalia.emismobile.emismobileapp;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final SparseIntArray layoutIds = new SparseIntArray(0);

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (this.layoutIds.get(layoutId) > 0 && view.getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Only the first view of a multi-view layout is checked for a tag; a null or empty array
        // skips the check.
        if (views != null && views.length != 0)
            if (this.layoutIds.get(layoutId) > 0 && views[0].getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
        return null;
    }

    @Override
    public final List<DataBinderMapper> collectDependencies() {
        // The packages that bind layouts: authenticationmanager and framework bind none.
        List<DataBinderMapper> result_ = new ArrayList<DataBinderMapper>(6);
        result_.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result_.add(new com.beltalia.emismobile.appointments.DataBinderMapperImpl());
        result_.add(new com.beltalia.emismobile.carerecord.DataBinderMapperImpl());
        result_.add(new com.beltalia.emismobile.templates.DataBinderMapperImpl());
        return result_;
    }
}
