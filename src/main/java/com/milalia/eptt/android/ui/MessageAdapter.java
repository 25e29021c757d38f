/*
 * Binds the cached message list to rows in a list view, one row per message position. Count and
 * per-row metadata come from the message cache manager, and each row is built once as a nested
 * layout of views and then refilled on reuse. Each row shows the sent or received state as an
 * icon, a title naming the recipients or the sender, a timestamp, an attachment marker and a
 * summary. A message counts as sent when its sender uid matches the configured user id, or when it
 * has no uid and its sender name matches the name given to the constructor. The public query
 * methods, apart from the fixed-value overrides, are synchronized on the adapter.
 */
package com.milalia.eptt.android.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.service.MessageCacheManager;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.util.Locale;

public class MessageAdapter extends BaseAdapter {

    private static final String MODULE = "MLA";

    /**
     * Source of both the row count and each row's metadata; every lookup by position goes through
     * it, so a position is only meaningful against its current total count.
     */
    private MessageCacheManager mcManager;
    private MainActivity activity;
    /**
     * Used to recognise sent messages only when a message carries no positive sender uid.
     */
    private String userName;

    public MessageAdapter(MainActivity activity, MessageCacheManager messages, String whoComplete) {
        this.activity = activity;
        this.mcManager = messages;
        this.userName = whoComplete;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Shares the adapter lock with getMessage, isEmpty and getView, so a count read and a page
     * load made through this adapter never run at the same time.
     */
    @Override
    public synchronized int getCount() {
        return mcManager.getTotalCount();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    /**
     * Can return null for a position; getView falls back to an unfilled row in that case.
     */
    public synchronized MessageMetaData getMessage(int position) {
        return mcManager.loadMetaDataPage(position);
    }

    /**
     * Ids are plain positions and hasStableIds reports false, so an id says nothing about which
     * message sat there after the data changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public synchronized boolean isEmpty() {
        return (mcManager.getTotalCount() == 0);
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {

        // Parent size is read once per call and used at the end to measure the icon and the
        // timestamp and to cap the title width.
        final int width = parent.getWidth();
        final int height = parent.getHeight();
        final Configuration config = activity.getServiceConfiguration();

        // if this is our message (sent)
        boolean send = false;

        MessageMetaData msg = mcManager.loadMetaDataPage(position);
        if (msg != null) {
            // AND binds tighter than OR, so this is: (config present, uid above zero and equal to
            // the configured user id) or (uid zero or below and sender name equal to userName).
            // For example uid 0 with from equal to userName counts as sent even when config is
            // null.
            send = (config != null) && (msg.fromUid > 0) && (msg.fromUid == config.userId) ||
                    (msg.fromUid <= 0) && (msg.from != null) && msg.from.equals(userName);
        }

        LinearLayout view;
        // A fresh row gets this tree: row -> [column (weight 99), divider (weight 1)]; column ->
        // [title line, detail line]; title line -> [title, timestamp]; detail line -> [status
        // icon, attachment icon, summary box]; summary box -> [summary]. The lookups after the
        // null check depend on these exact child positions.
        if (convertView == null) {

            view = new LinearLayout(activity);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setBackgroundDrawable(activity.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));

            // Parent
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 99));

            LinearLayout sublayout = new LinearLayout(activity);
            sublayout.setOrientation(LinearLayout.HORIZONTAL);
            sublayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            ImageView statusIndicator = new ImageView(activity);
            statusIndicator.setBackgroundDrawable(activity.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
            statusIndicator.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));

            ImageView attachmentIndicator = new ImageView(activity);
            attachmentIndicator.setImageResource(AppResources.DrawableRes.clip_attachment);
            attachmentIndicator.setBackgroundDrawable(activity.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
            attachmentIndicator.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));

            LinearLayout labels = new LinearLayout(activity);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            LinearLayout label = new LinearLayout(activity);
            label.setOrientation(LinearLayout.HORIZONTAL);
            label.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            final TextView title = new TextView(activity);
            TextView subtitle = new TextView(activity);
            TextView summaryText = new TextView(activity);

            // Timestamp
            subtitle.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
            subtitle.setPadding(1, 1, 1, 1);
            subtitle.setMaxLines(1);
            subtitle.setHorizontallyScrolling(false);
            subtitle.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            // Gravity is the opposite of the summary's, so the timestamp sits at the trailing end
            // of the title line in either text direction.
            subtitle.setGravity(UserHelper.isViewRtl((View) summaryText) ? Gravity.LEFT : Gravity.RIGHT);
            subtitle.setBackgroundDrawable(activity.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
            subtitle.setTextColor(activity.getResources().getColorStateList(AppResources.Colors.ss_list_color));
            subtitle.setContentDescription(activity.getString(AppResources.ResourceStrings.appium_timestamp));

            // Sender or recipients
            title.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
            title.setPadding(1, 1, 1, 1);
            title.setMaxLines(1);
            title.setHorizontallyScrolling(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            title.setGravity(Gravity.START);

            title.setBackgroundDrawable(activity.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
            title.setTextColor(activity.getResources().getColorStateList(AppResources.Colors.ss_list_color));
            title.setContentDescription(activity.getString(AppResources.ResourceStrings.appium_name));

            label.addView(title);
            label.addView(subtitle);

            // Message summary
            summaryText.setTextAppearance(activity, android.R.style.TextAppearance_Small);
            summaryText.setPadding(1, 1, 1, 1);
            summaryText.setMaxLines(2);
            summaryText.setBackgroundDrawable(activity.getResources().getDrawable(AppResources.DrawableRes.ss_list_selector));
            summaryText.setTextColor(activity.getResources().getColorStateList(AppResources.Colors.ss_list_color));
            summaryText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            summaryText.setGravity(UserHelper.isViewRtl((View) summaryText) ? Gravity.RIGHT : Gravity.LEFT);
            summaryText.setContentDescription(activity.getString(AppResources.ResourceStrings.appium_message));

            labels.addView(summaryText);
            labels.setPadding(0, 5, 0, 5);

            sublayout.addView(statusIndicator);
            sublayout.addView(attachmentIndicator);
            sublayout.addView(labels);

            layout.addView(label);
            layout.addView(sublayout);

            view.addView(layout);

            // Thin divider
            View v = new View(activity);
            // One pixel wide and weighted 1 against the column's 99, so it takes almost none of
            // the row's width.
            v.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.FILL_PARENT, 1));
            v.setBackgroundResource(AppResources.DrawableRes.vertical_line);

            view.addView(v);

        } else {
            view = (LinearLayout) convertView;
        }

        view.setContentDescription(activity.getString(AppResources.ResourceStrings.appium_list_item));

        // A null message leaves the row as built or as recycled; only the content description set
        // above has been refreshed.
        if (msg == null) {
            Debugger.w(MODULE, "message was null");
            return view;
        }

        // Child 0 of the row is the vertical column, whose child 0 is the title line and child 1
        // the detail line; child 2 of the detail line is the box holding the summary text.
        LinearLayout labels = (LinearLayout) view.getChildAt(0);
        LinearLayout label = (LinearLayout) labels.getChildAt(0);
        LinearLayout sublayout = (LinearLayout) labels.getChildAt(1);
        TextView title = (TextView) label.getChildAt(0);
        TextView subtitle = (TextView) label.getChildAt(1);
        ImageView statusIndicator = (ImageView) sublayout.getChildAt(0);
        ImageView attachmentIndicator = (ImageView) sublayout.getChildAt(1);
        LinearLayout summaryLayout = (LinearLayout) sublayout.getChildAt(2);
        TextView summaryView = (TextView) summaryLayout.getChildAt(0);
        String summary;
        String summaryHeader = "";
        boolean unread = false;

        // Typefaces are reset on every bind because rows are reused, so bold from an unread row
        // would otherwise carry over to the next message shown in it.
        subtitle.setTypeface(null, Typeface.NORMAL);
        if (msg.timestamp != null) {
            if (!AppConfig.compactUi)
                subtitle.setTextColor(ResourcesCompat.getColor(activity.getResources(), AppResources.Colors.timestamp, null));

            // The skeleton is localised per default locale, so field order and separators follow
            // the device's locale rather than the literal pattern.
            subtitle.setText(DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM dd k:mm"), msg.timestamp));
        } else {
            subtitle.setText("");
        }

        title.setTypeface(null, Typeface.NORMAL);
        summaryView.setTypeface(null, Typeface.ITALIC);

        if (send) {

            // Read-receipt counts are shown only when feature key 15 is set in the configuration;
            // otherwise a plain sent icon is chosen.
            if (config != null && config.featureKeys[15]) {

                // Each count is reduced by one and clamped at zero; received 3, opened 0, total 5
                // gives recv 2, open 0, total 4, passed to the format string in the order recv,
                // total, open, total.
                int recv = msg.received - 1 < 0 ? 0 : msg.received - 1;
                int open = msg.opened - 1 < 0 ? 0 : msg.opened - 1;
                int total = msg.total - 1 < 0 ? 0 : msg.total - 1;

                summaryHeader = String.format(activity.getString(AppResources.ResourceStrings.mesgSentStatusSummary), recv, total, open, total) + '\n';

                // Icon pairs are picked in order: received at most 1 gives red_red; received equal
                // to total gives green with red (opened at most 1), green (opened equal to total)
                // or yellow; anything else gives yellow with red or yellow. Received 1 with total
                // 1 is red_red, because the first test wins.
                if (msg.received <= 1) {

                    statusIndicator.setImageResource(AppResources.DrawableRes.sent_msg_red_red);
                    statusIndicator.setContentDescription(activity.getString(AppResources.ResourceStrings.appium_sent_msg_red_red));

                } else if (msg.received == msg.total) {

                    if (msg.opened <= 1) {

                        statusIndicator.setImageResource(AppResources.DrawableRes.sent_msg_green_red);
                        statusIndicator.setContentDescription(activity.getString(AppResources.ResourceStrings.appium_sent_msg_green_red));

                    } else if (msg.opened == msg.total) {

                        statusIndicator.setImageResource(AppResources.DrawableRes.sent_msg_green_green);
                        statusIndicator.setContentDescription(activity.getString(AppResources.ResourceStrings.appium_sent_msg_green_green));

                    } else {

                        statusIndicator.setImageResource(AppResources.DrawableRes.sent_msg_green_yellow);
                        statusIndicator.setContentDescription(activity.getString(AppResources.ResourceStrings.appium_sent_msg_green_yellow));
                    }

                } else {

                    if (msg.opened <= 1) {

                        statusIndicator.setImageResource(AppResources.DrawableRes.sent_msg_yellow_red);
                        statusIndicator.setContentDescription(activity.getString(AppResources.ResourceStrings.appium_sent_msg_yellow_red));

                    } else {

                        statusIndicator.setImageResource(AppResources.DrawableRes.sent_msg_yellow_yellow);
                        statusIndicator.setContentDescription(activity.getString(AppResources.ResourceStrings.appium_sent_msg_yellow_yellow));
                    }
                }

            } else {

                // Without receipt counts only the group-or-direct distinction is shown.
                statusIndicator.setImageResource(msg.group != null ? AppResources.DrawableRes.sent_group_msg : AppResources.DrawableRes.sent_msg);
                statusIndicator.setContentDescription(activity.getString(msg.group != null ? AppResources.ResourceStrings.appium_sent_group_msg : AppResources.ResourceStrings.appium_sent_msg));
            }

            String buddies;
            if (msg.group != null) {

                // Only the parsed name of the group string is shown after the sent-to label.
                ListHelper.EntryInfo info = ListHelper.parseName(msg.group, 0);
                buddies = activity.getString(AppResources.ResourceStrings.sentTo) + ' ' + info.name;

                Debugger.s(MODULE, "Group: " + msg.group + "->" + info.name);

            } else {

                // Receiver usernames are joined with commas and no spaces, such as "a,b,c" after
                // the label; a null receiver array shows the unknown string instead.
                buddies = activity.getString(AppResources.ResourceStrings.sentTo) + ' ';

                if (msg.receiverContacts != null) {

                    for (int i = 0; i < msg.receiverContacts.length; i++) {
                        if (i > 0) {
                            buddies += ',';
                        }
                        buddies += msg.receiverContacts[i].username;
                    }

                } else {

                    buddies += activity.getString(AppResources.ResourceStrings.unknown);
                }

                Debugger.s(MODULE, "Contacts: " + buddies);
            }
            title.setText(buddies);

            if (!AppConfig.compactUi) {
                title.setTextColor(Color.WHITE);
            } else {
                title.setTextColor(activity.getResources().getColorStateList(AppResources.Colors.ss_list_color));
            }

        } else {

            // Status 0 is the unopened case: title, timestamp and summary turn bold, and unread is
            // set, which later shows the divider.
            if (msg.status == 0) {

                subtitle.setTypeface(null, Typeface.BOLD);
                title.setTypeface(null, Typeface.BOLD);
                summaryView.setTypeface(null, Typeface.BOLD_ITALIC);
                statusIndicator.setImageResource(msg.group != null ? AppResources.DrawableRes.received_unopened_group_msg : AppResources.DrawableRes.received_unopened_adhoc_msg);
                statusIndicator.setContentDescription(activity.getString(msg.group != null ? AppResources.ResourceStrings.appium_received_unopened_group_msg : AppResources.ResourceStrings.appium_received_unopened_adhoc_msg));
                title.setTextColor(Color.WHITE);
                unread = true;

            } else {

                statusIndicator.setImageResource(msg.group != null ? AppResources.DrawableRes.received_opened_group_msg : AppResources.DrawableRes.received_opened_adhoc_msg);
                statusIndicator.setContentDescription(activity.getString(msg.group != null ? AppResources.ResourceStrings.appium_received_opened_group_msg : AppResources.ResourceStrings.appium_received_opened_adhoc_msg));
                if (!AppConfig.compactUi)
                    title.setTextColor(Color.WHITE);
                else
                    title.setTextColor(activity.getResources().getColorStateList(AppResources.Colors.ss_list_color));
            }

            // Missing sender names fall back to the unknown string so the title never shows
            // "null".
            String sender = msg.from != null ? msg.from : activity.getString(AppResources.ResourceStrings.unknown);

            if (msg.group != null) {

                // Group messages add the group name, with its domain stripped by the list view
                // helper, in parentheses after the sender.
                title.setText(activity.getString(AppResources.ResourceStrings.from) + ' ' + sender + " (" + ListViewHelper.stripDomain(msg.group) + ')');

            } else {

                title.setText(activity.getString(AppResources.ResourceStrings.from) + ' ' + sender);
            }
        }

        // type bit 2: attachment, bit 1: text
        attachmentIndicator.setVisibility((msg.type & 2) > 0 ? View.VISIBLE : View.GONE);
        attachmentIndicator.setContentDescription(activity.getString(AppResources.ResourceStrings.appium_attachment));

        // Summary text handling.

        summary = activity.getString(AppResources.ResourceStrings.loadingSummary);

        // Choice in order: text bit with a summary shows the HTML rendered as plain text with
        // backslashes removed; otherwise the attachment bit shows the click-to-see-image string;
        // otherwise the text bit alone shows nothing; else the loading string stays. Type 3 with a
        // null summary gives the image string.
        if (((msg.type & 1) == 1) && msg.summary != null) {
            summary = Html.fromHtml(msg.summary).toString().replaceAll("\\\\", "");
        } else if ((msg.type & 2) == 2) {
            summary = activity.getString(AppResources.ResourceStrings.clickToSeeImage);
        } else if ((msg.type & 1) == 1) {
            summary = "";
        }
        // For sent messages with receipt counts the count line and its newline come first, which
        // is why the summary allows two lines.
        summaryView.setText(summaryHeader + summary);

        // Title width is the parent width minus the measured icon and timestamp widths minus 4;
        // width 480, icon 40 and timestamp 120 give a title capped at 316 pixels.
        statusIndicator.measure(width, height);
        subtitle.measure(width, height);

        // 4 is padding
        title.setMaxWidth(width - statusIndicator.getMeasuredWidth() - subtitle.getMeasuredWidth() - 4);

        // Divider shown only for unread received messages
        view.getChildAt(1).setVisibility(((unread) && (!send)) ? View.VISIBLE : View.GONE);

        return view;
    }
}
