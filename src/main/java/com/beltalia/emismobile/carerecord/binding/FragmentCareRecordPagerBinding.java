/*
 * Holds the four child views of the fragment_care_record_pager_views layout plus its root. bind
 * finds each child by id once under the given root, and inflate builds the layout and then binds
 * it. The constructor is private, so these two static methods are the only ways to create one.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltalia.emismobile.carerecord.R;

/**
 * Views of layout fragment_care_record_pager_views, looked up by id.
 */
public final class FragmentCareRecordPagerBinding {
    private final View root;

    public final android.widget.LinearLayout consentLayout;
    public final android.widget.TextView navigationButton;
    public final com.google.android.material.tabs.TabLayout tabLayout;
    public final androidx.viewpager2.widget.ViewPager2 viewPager;

    private FragmentCareRecordPagerBinding(View root) {
        this.root = root;
        // A missing id leaves that field null, because findViewById returns null and nothing
        // checks the result.
        consentLayout = root.findViewById(R.id.consentLayout);
        navigationButton = root.findViewById(R.id.navigationButton);
        tabLayout = root.findViewById(R.id.tabLayout);
        viewPager = root.findViewById(R.id.viewPager);
    }

    public View getRoot() {
        return root;
    }

    public static FragmentCareRecordPagerBinding bind(View root) {
        return new FragmentCareRecordPagerBinding(root);
    }

    /**
     * With attachToParent true and a non-null parent, the inflater returns parent, so the lookups
     * search parent's subtree.
     */
    public static FragmentCareRecordPagerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.fragment_care_record_pager_views, parent, attachToParent));
    }
}
