/*
 * Shows a list of appointment records as timeline rows, each with a coloured title and a date
 * subtitle. The RecyclerView takes the row count from getItemCount, onCreateViewHolder inflates a
 * row and finds its two text views, and onBindViewHolder fills them according to the runtime type
 * of the item at that position. The activity is used only to resolve the title colour.
 */
package com.beltalia.emismobile.carerecord.diary.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalia.emismobile.carerecord.CareRecordResources;
import com.beltalia.emismobile.carerecord.common.services.ServiceManager;
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity;
import com.beltalia.emismobile.entities.AppointmentInformation;
import com.beltalia.emismobile.entities.IAppointments;
import com.beltalia.emismobile.entities.PatientSchedule;
import com.beltalia.emismobile.entities.Service;
import com.beltalia.emismobile.framework.util.DateTimeUtils;

import java.util.List;

public final class TimelineAdapter<T extends IAppointments> extends RecyclerView.Adapter {

    /**
     * This is the caller's list, not a copy, and it is read on every count and bind call, so it
     * must not be null.
     */
    private List<T> items;
    private CareRecordActivity activity;

    public final class TimelineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView subtitle;
        final View rootView;
        IAppointments iAppointments;

        public TimelineViewHolder(View v) {
            super(v);
            rootView = v;
            title = v.findViewById(CareRecordResources.ViewIds.timelineTitle);
            subtitle = v.findViewById(CareRecordResources.ViewIds.timelineSubtitle);
            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }

    }

    public TimelineAdapter(final List<T> items, CareRecordActivity activity) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View rowView = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(CareRecordResources.LayoutIds.timelineItem, viewGroup, false);
        return new TimelineViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        TimelineViewHolder itemViewHolder = (TimelineViewHolder) holder;
        // Rows are chosen by the item's runtime type; an item of any other IAppointments type
        // leaves the row's views untouched.
        if (this.items.get(position) instanceof AppointmentInformation) {
            AppointmentInformation appointmentInformation = (AppointmentInformation) this.items.get(position);
            itemViewHolder.iAppointments = appointmentInformation;
            // The stored start uses yyyy-MM-dd HH:mm:ss; the title shows the session owners, then
            // " at ", then day, short month name, year, hours and minutes, while the subtitle
            // keeps only the date part.
            itemViewHolder.title.setText(appointmentInformation.getSessionOwners() + " at " + DateTimeUtils.reformatDate(appointmentInformation.getStartDateTime(), "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm"));
            itemViewHolder.title.setTextColor(ContextCompat.getColor(activity, CareRecordResources.ColorResources.timelineTitle));
            itemViewHolder.subtitle.setText(DateTimeUtils.reformatDate(appointmentInformation.getStartDateTime(), "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy"));

        } else if (this.items.get(position) instanceof PatientSchedule) {
            PatientSchedule scheduledAppointmentInformation = (PatientSchedule) this.items.get(position);
            itemViewHolder.iAppointments = scheduledAppointmentInformation;

            // The title comes from the service found by the schedule's service id; when none is
            // found the title text is not set and keeps whatever the row already showed.
            Service service = ServiceManager.getInstance().getService(scheduledAppointmentInformation.getServiceId());
            if (service != null) {
                itemViewHolder.title.setText(service.name);
            }
            itemViewHolder.title.setTextColor(ContextCompat.getColor(this.activity, CareRecordResources.ColorResources.timelineTitle));
            // Schedule start dates have a literal T between date and time, unlike the appointment
            // pattern above, so each type is parsed with its own pattern.
            itemViewHolder.subtitle.setText(DateTimeUtils.reformatDate(scheduledAppointmentInformation.getStartDate(), "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy"));
        }
    }

    // Every position is given its own view type
    @Override
    public int getItemViewType(int position) {
        // RecyclerView pools holders by view type, so returning the position keeps each position's
        // rows out of the other positions' pools.
        return position;
    }
}
