/*
 * Backs a list of the recorded talk bursts of one call, one recording card per burst, and overlays
 * the playback progress of the burst now playing. setData swaps call, bursts and title and
 * notifies every registered DataSetObserver, while setPlayback only stores the playback record, so
 * a redraw such as notifyDataChanged is needed before progress moves. In getView a burst counts as
 * playing when its timestamp equals the playback record's burst timestamp and the playback state
 * is nonzero; only then are elapsed time, the progress bar and a minus-prefixed remaining time
 * shown.
 */
package com.milalia.eptt.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.RelativeLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Handles progress bar etc for RecordedTalkBurst.
 */

public class RecordingListAdapter implements ListAdapter {
    private static final String logTag = "RECAD";

    private Context context;

    private TimedCallHistEntry call;
    private List<RecordedTalkBurst> bursts;
    /**
     * Observers added by the list view; each gets onChanged from setData and notifyDataChanged.
     */
    private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();
    private String title;

    /**
     * Current playback record; while null, no row is shown as playing.
     */
    private TalkBurstRecord playback;

    public RecordingListAdapter(Context context, TimedCallHistEntry call, List<RecordedTalkBurst> bursts, String title) {
        this.context = context;
        setData(call, bursts, title);
    }

    public Object getItem(int index) {
        return getBurst(index);
    }

    public void notifyDataChanged() {
        notifyObservers();
    }

    public int getCount() {
        return bursts != null ? bursts.size() : 0;
    }

    public RecordedTalkBurst getBurst(int index) {
        // Returns null rather than throwing for a position at or past the end, and when no bursts
        // are set.
        return bursts != null && bursts.size() > index ? bursts.get(index) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout view;
        // A recycled convertView is expected to be a RelativeLayout inflated from recording_card.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (RelativeLayout) inflater.inflate(AppResources.Layout.recording_card, parent, false);
        } else {
            view = (RelativeLayout) convertView;
        }

        view.setContentDescription(context.getString(AppResources.ResourceStrings.appium_list_item));

        // With no burst at this position, the card keeps whatever text a recycled view had; only
        // the progress layout direction is set below.
        RecordedTalkBurst burst = bursts != null && bursts.size() > position ? bursts.get(position) : null;
        if (burst != null) {
            Debugger.s(logTag, "getView: " + position + ", " + burst.username + ", " + burst.getFilename());

            TextView name = (TextView) view.findViewById(AppResources.Id.username);
            TextView timestamp = (TextView) view.findViewById(AppResources.Id.timestamp);
            TextView totalTime = (TextView) view.findViewById(AppResources.Id.total_time);
            TextView timeLeft = (TextView) view.findViewById(AppResources.Id.time_remaining);
            ProgressBar progress = (ProgressBar) view.findViewById(AppResources.Id.recording_played_progress);

            name.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            // Falls back to the userIdAsName string built from userId when the username is null or
            // empty.
            name.setText(burst.username != null && burst.username.length() > 0
                    ? burst.username
                    : context.getString(AppResources.ResourceStrings.userIdAsName, burst.userId));

            // Durations are formatted as epoch milliseconds in UTC, so 3000 ms prints as 0:03;
            // having no hour field, 60 minutes prints as 0:00 again.
            SimpleDateFormat timeFormat = new SimpleDateFormat("m:ss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The time of day uses the default time zone.
            SimpleDateFormat timestampFormat = new SimpleDateFormat("h:mm:ss a");

            timestamp.setTextColor(context.getResources().getColorStateList(AppResources.Colors.ss_list_color));
            timestamp.setTypeface(null, Typeface.NORMAL);
            if (!UiMode.msStyle) {
                // MS defaults to its color so no need to set explicitly above
                timestamp.setTextColor(context.getResources().getColor(AppResources.Colors.timestamp, null));
            }
            timestamp.setText(timestampFormat.format(burst.timestamp));

            // Bursts are matched to the playback record by timestamp, not by identity; state 0
            // means not playing.
            boolean isPlaying = playback != null && playback.talkBurst != null && playback.talkBurst.timestamp.equals(burst.timestamp) && playback.state != 0;
            Debugger.s(logTag, "getView: p=" + isPlaying + ", ts=" + (playback != null && playback.talkBurst != null ? playback.talkBurst.timestamp : null) +
                    ", s=" + (playback != null ? playback.state : null) + ", TS=" + burst.timestamp);
            // When not playing, trf stays 0 and rtb is the full length, e.g. 500 frames give 10000
            // ms, shown as 0:10 without a minus sign.
            int trf = 0, rtb = isPlaying ? burst.totalFrames : burst.totalFrames, color = Color.BLACK;
            String mark = "";
            if (isPlaying) {
                // endTime is used as the played frame count and rtb as the frames left, floored at
                // 0; e.g. 500 frames with endTime 150 show 0:03 played and minus 0:07 remaining.
                trf = playback != null ? playback.endTime : 0;
                rtb = playback != null && playback.talkBurst != null && playback.talkBurst.totalFrames > trf ? playback.talkBurst.totalFrames - trf : 0;
                mark = context.getString(AppResources.ResourceStrings.minus);
                color = Color.DKGRAY;
            }
            // msStyle uses the selector drawable; otherwise a playing card is dark gray and any
            // other black.
            if (UiMode.msStyle) {
                view.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableRes.ms_list_selector));
            } else {
                view.setBackgroundColor(color);
            }

            Debugger.s(logTag, "getView: trf=" + trf + ", " + rtb);
            // Each frame lasts 20 ms
            timeLeft.setText(timeFormat.format(trf * 20));
            timeLeft.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);

            totalTime.setText(mark + timeFormat.format(rtb * 20));
            // The bar's maximum is this burst's frame count, so progress is trf out of it, e.g.
            // 150 of 500.
            progress.setMax(burst.totalFrames);
            setBarProgress(progress, trf);
            progress.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);

            if (burst.error) {
                view.findViewById(AppResources.Id.error).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(AppResources.Id.error).setVisibility(View.GONE);
            }

            if (UserHelper.isRtl(context)) {
                name.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                timestamp.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            } else {
                name.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                timestamp.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }


            name.setContentDescription(context.getString(AppResources.ResourceStrings.appium_name));
            timestamp.setContentDescription(context.getString(AppResources.ResourceStrings.appium_timestamp));
            totalTime.setContentDescription(context.getString(AppResources.ResourceStrings.appium_time_total_or_played));
            timeLeft.setContentDescription(context.getString(AppResources.ResourceStrings.appium_time_remaining));
            // The description fills the progress format with played and total frames as strings.
            progress.setContentDescription(String.format(context.getString(AppResources.ResourceStrings.appium_progress),
                    String.valueOf(trf), String.valueOf(burst.totalFrames)));
        }

        View barLayout = view.findViewById(AppResources.Id.recording_card_progress_layout);

        // Control progress should be always ltr
        barLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        return view;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isEmpty() {
        return bursts == null || bursts.size() <= 0;
    }

    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        Debugger.i(logTag, "RegisterDataSetObserver");
        observers.add(dataSetObserver);
    }

    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        Debugger.i(logTag, "UnregisterDataSetObserver");
        observers.remove(dataSetObserver);
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    public long getItemId(int position) {
        // Ids are positions, which fits hasStableIds returning false.
        return position;
    }


    public void setData(TimedCallHistEntry call, List<RecordedTalkBurst> bursts, String title) {
        this.call = call;
        this.bursts = bursts;
        this.title = title;
        // Notifies synchronously, also from the constructor, when no observer is registered yet.
        notifyObservers();
    }

    private void notifyObservers() {
        for (DataSetObserver o : observers) {
            o.onChanged();
        }
    }

    public void setPlayback(TalkBurstRecord currentPlayback) {
        playback = currentPlayback;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void setBarProgress(ProgressBar progress, int trf) {
        if (progress != null) {
            // The animated setProgress overload exists only from API 24; older versions jump
            // straight to the value.
            if (Build.VERSION.SDK_INT >= 24) {
                progress.setProgress(trf, true);
            } else {
                progress.setProgress(trf);
            }
        }
    }

}
