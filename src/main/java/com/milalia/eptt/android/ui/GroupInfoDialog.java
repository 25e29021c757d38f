/*
 * Shows a dialog summarizing one group entry. The constructor reads the entry's fields into an
 * HTML string of bold labels and values, renders it into a selectable TextView, and registers this
 * dialog as the listener of its dismiss button. Its onClick then closes the dialog. Free-text
 * fields from the entry, and the department passed in by the caller, are HTML-encoded before
 * insertion so their characters cannot alter the markup.
 */
package com.milalia.eptt.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.GroupList;

public class GroupInfoDialog extends Dialog implements View.OnClickListener {

    /**
     * A null info still builds the dialog, titled with the unknown string and showing "N/A". The
     * department may be null, and its row is then omitted.
     */
    public GroupInfoDialog(final Activity activity, final GroupList.Entry info, String department) {
        super(activity);
        setContentView(AppResources.Layout.contact_info);
        // The info text view receives focus right after the layout is set, before its text is
        // filled in.
        findViewById(AppResources.Id.infoText).requestFocus();
        String name = activity.getString(AppResources.ResourceStrings.unknown);
        String info_text = "N/A";
        if (info != null) {
            name = info.getFullyQualifiedName();
            // The optional rows (description, network display name, external alias, customer,
            // department) appear only when their value is non-null. A null name leaves the space
            // after its label empty. The template count reads 0 both for a null array and for an
            // empty one. Non-string fields such as groupType, priority and the timeout values are
            // appended through string concatenation without encoding, while booleans go through
            // UserHelper.getBooleanText.
            info_text = "\n" +
                    "<b>" + activity.getText(AppResources.ResourceStrings.name) + "</b> " + (info.name != null ? TextUtils.htmlEncode(info.name) + " " : "") +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.groupType) + "</b> " + info.groupType +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.priority) + "</b> " + info.priority +
                    (info.description != null ? "<br><b>" + activity.getText(AppResources.ResourceStrings.description) + "</b> " + TextUtils.htmlEncode(info.description) : "") +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.network_type) + "</b> " + activity.getText(ListViewHelper.getSourceLabelId(info.networkType)) +
                    (info.networkDisplayName != null ? "<br><b>" + activity.getText(AppResources.ResourceStrings.network_display_name) + "</b> " + TextUtils.htmlEncode(info.networkDisplayName) : "") +
                    (info.externalAlias != null ? "<br><b>" + activity.getText(AppResources.ResourceStrings.external_alias) + "</b> " + TextUtils.htmlEncode(info.externalAlias) : "") +
                    (info.customer != null ? "<br><b>" + activity.getText(AppResources.ResourceStrings.customer) + ":</b> " + TextUtils.htmlEncode(info.customer) : "") +
                    (department != null ? "<br><b>" + activity.getText(AppResources.ResourceStrings.department) + ":</b> " + TextUtils.htmlEncode(department) : "") +
                    "<br><br><b>" + activity.getText(AppResources.ResourceStrings.presence) + "</b> " + activity.getString(ListViewHelper.getPresenceTextId(info.getPresence())) +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.blocked) + "</b> " + UserHelper.getBooleanText(info.isBlocked(), activity) +
                    "<br><br><b>" + activity.getText(AppResources.ResourceStrings.rx_msgs) + "</b> " + UserHelper.getBooleanText(info.rxMessages, activity) +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.messageTemplateCount) + "</b> " + (info.messageTemplates != null && info.messageTemplates.length > 0 ? info.messageTemplates.length : 0) +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.reports_loc) + "</b> " + UserHelper.getBooleanText(info.hasLocation, activity) +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.listenOnly) + ":</b> " + UserHelper.getBooleanText(info.listenOnly, activity) +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.initiateType) + "</b> " + info.initiateType +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.canInitiate) + "</b> " + UserHelper.getBooleanText(info.canInitiate, activity) +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.joinCallInProgress) + "</b> " + UserHelper.getBooleanText(info.joinCallInProgress, activity) +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.editorOption) + "</b> " + UserHelper.getBooleanText(info.editorOption, activity) +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.visibilityOption) + "</b> " + UserHelper.getBooleanText(info.visibilityOption, activity) +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.alertGroupMembers) + "</b> " + UserHelper.getBooleanText(info.alertGroupMembers, activity) +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.viewGroupAllowed) + "</b> " + UserHelper.getBooleanText(info.viewGroupAllowed, activity) +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.cleanupCallCondition) + "</b> " + info.cleanupCallCondition +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.floorTakenDuration) + "</b> " + info.floorTakenDuration +
                    "<br><b>" + activity.getText(AppResources.ResourceStrings.callIdleTimeout) + "</b> " + info.callIdleTimeout +
                    "<br><br><b>" + activity.getText(AppResources.ResourceStrings.version) + ":</b> " + info.version;
        }
        setTitle(name);

        TextView tv = (TextView) findViewById(AppResources.Id.infoText);
        
        // Selection lets the user highlight and copy values. The SPANNABLE buffer type keeps the
        // text open to spans added after setText, and the following UserHelper.addLinks call runs
        // against this view.
        tv.setTextIsSelectable(true);
        tv.setText(Html.fromHtml(info_text), TextView.BufferType.SPANNABLE);
        UserHelper.addLinks(tv);

        Button dismiss = (Button) findViewById(AppResources.Id.DismissButton);
        dismiss.setOnClickListener(this);

        // On devices where DeviceChecks.needsSpecialKeyHandling is true, the dismiss button's text
        // color is replaced with the sswkp_button_color state list. Other devices keep the color
        // set by the layout.
        if (DeviceChecks.needsSpecialKeyHandling()) {
            dismiss.setTextColor(activity.getResources().getColorStateList(AppResources.Colors.sswkp_button_color));
        }
    }

    /**
     * This dialog is registered only as the dismiss button's listener, so every click it receives
     * closes the dialog.
     */
    @Override
    public void onClick(View v) {
        dismiss();

    }

}
