/*
 * Shows one contact's details in a dialog. The constructor turns the entry into an HTML string of
 * labelled fields, renders it into the selectable infoText view with links added, and wires the
 * dismiss button back to this dialog. All content is built once, at construction. A null entry
 * gives the unknown title and the body N/A.
 */
package com.milalia.eptt.android.ui;

import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.ContactList;

/**
 * The dialog is its own click listener, and it is attached only to the dismiss button, so any
 * click it receives closes it.
 */
public class ContactInfoDialog extends Dialog implements View.OnClickListener {
    public ContactInfoDialog(final MainActivity context, ContactList.Entry c) {
        super(context);

        setContentView(AppResources.Layout.contact_info);
        // These defaults stand when c is null: the title is the unknown string and the body is the
        // plain text N/A.
        String title = context.getString(AppResources.ResourceStrings.unknown);
        String contactInfo = "N/A";
        if (c != null) {
            String department = context.getContactDepartmentName(c);
            title = c.getFullyQualifiedName();
            contactInfo = context.formatNumber(c.phoneNumber, c.countryCode);
            // A null from formatNumber becomes N/A, so the phone row never prints the word null.
            if (contactInfo == null) {
                contactInfo = "N/A";
            }
            // Free-text fields go through TextUtils.htmlEncode so characters such as < or & show
            // literally instead of being parsed by Html.fromHtml. Optional rows (network display
            // name, alias, email, customer, department, presence) appear only when their value is
            // non-null or hasPresence is set, and each adds its own leading <br>.
            contactInfo = "\n"
                    + "<b>" + context.getText(AppResources.ResourceStrings.name) + "</b> " + (c.firstName != null ? TextUtils.htmlEncode(c.firstName) + " " : "") + (c.lastName != null ? TextUtils.htmlEncode(c.lastName) : "") + "<br>"
                    + "<b>" + context.getText(AppResources.ResourceStrings.phone_number) + "</b> " + contactInfo + "<br>"
                    + "<b>" + context.getText(AppResources.ResourceStrings.network_type) + "</b> " + context.getText(ListViewHelper.getSourceLabelId(c.networkType))
                    + (c.networkDisplayName != null ? ("<br><b>" + context.getText(AppResources.ResourceStrings.network_display_name) + "</b> " + TextUtils.htmlEncode(c.networkDisplayName)) : "")
                    + (c.externalAlias != null ? ("<br><b>" + context.getText(AppResources.ResourceStrings.external_alias) + "</b> " + TextUtils.htmlEncode(c.externalAlias)) : "")
                    + (c.emailAddress != null ? ("<br><b>" + context.getText(AppResources.ResourceStrings.email_address) + "</b> " + TextUtils.htmlEncode(c.emailAddress)) : "")
                    + (c.customer != null ? ("<br><b>" + context.getText(AppResources.ResourceStrings.customer) + ":</b> " + TextUtils.htmlEncode(c.customer)) : "")
                    + (department != null ? ("<br><b>" + context.getText(AppResources.ResourceStrings.department) + ":</b> " + TextUtils.htmlEncode(department)) : "")
                    + "<br>"
                    + (c.hasPresence ? ("<br><b>" + context.getText(AppResources.ResourceStrings.presence) + "</b> " + context.getString(ListViewHelper.getPresenceTextId(c.getPresence()))) : "")
                    + "<br><b>" + context.getText(AppResources.ResourceStrings.blocked) + "</b> " + UserHelper.getBooleanText(c.isBlocked(), context) + "<br>"
                    + "<br><b>" + context.getText(AppResources.ResourceStrings.rx_msgs) + "</b> " + UserHelper.getBooleanText(c.rxMessages, context)
                    + "<br><b>" + context.getText(AppResources.ResourceStrings.reports_loc) + "</b> " + UserHelper.getBooleanText(c.hasLocation, context)
                    + "<br><b>" + context.getText(AppResources.ResourceStrings.rx_alert_calls) + "</b> " + UserHelper.getBooleanText(c.rxAlertCalls, context)
                    + "<br><b>" + context.getText(AppResources.ResourceStrings.rx_barge_calls) + "</b> " + UserHelper.getBooleanText(c.rxBargeCalls, context)
                    + "<br><b>" + context.getText(AppResources.ResourceStrings.rx_multi_adhoc_calls) + "</b> " + UserHelper.getBooleanText(c.rxMultiAdhocCalls, context)
            ;
        }

        setTitle(title);

        TextView infoText = (TextView) findViewById(AppResources.Id.infoText);
        infoText.setTextIsSelectable(true);
        // The text is set as a SPANNABLE buffer before UserHelper.addLinks runs, so the link step
        // works on the final rendered content.
        infoText.setText(Html.fromHtml(contactInfo), TextView.BufferType.SPANNABLE);
        UserHelper.addLinks(infoText);

        Button currentButton = (Button) findViewById(AppResources.Id.DismissButton);
        currentButton.setOnClickListener(this);

        // On devices for which DeviceChecks.needsSpecialKeyHandling is true, the dismiss button
        // gets its own color state list and takes focus at once.
        if (DeviceChecks.needsSpecialKeyHandling()) {
            currentButton.setTextColor(context.getResources().getColorStateList(AppResources.Colors.sswkp_button_color));
            currentButton.requestFocus();
        }
    }

    @Override
    public void onClick(final View v) {
        dismiss();
    }
}
