/*
 * Builds the expanded style for the new-message notification from the message list. A list of
 * exactly one entry gets a big-text style; any other list, including an empty or null one, gets an
 * inbox style. Each entry becomes a line with the sender in one text style and the group and
 * summary in another, and the summary text starts from the configured username.
 */
package com.milalia.eptt.android.common.ui.led;

import android.app.Notification;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.milalia.eptt.android.common.ui.UiResources;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.jcommon.Debugger;

import java.util.List;

public final class MessageNotifyStyleFactory {

    private CoreService coreService;

    public MessageNotifyStyleFactory(CoreService coreService) {
        this.coreService = coreService;
    }

    public Notification.Style getNotifyStyle(int numNew, int numUnopened, List<MessageMetaData> list) {
        int itemCount;
        if (list != null) {
            itemCount = list.size();
        } else {
            itemCount = 0;
        }
        Debugger.s("MNSF", "getNotifyStyle: " + numNew + ", " + numUnopened + ", " + list);
        // Only the list's size picks the style; numNew and numUnopened are passed through for the
        // summary text.
        return itemCount == 1 ? createBigTextStyle(numNew, numUnopened, list) : createInboxStyle(numNew, numUnopened, list);
    }

    private Notification.Style createBigTextStyle(int numNew, int numUnopened, List<MessageMetaData> list) {
        Notification.BigTextStyle bigText = new Notification.BigTextStyle();
        Debugger.s("MNSF", "getNotifyBigTextStyle: " + numNew + ", " + numUnopened + ", " + list);
        if (list != null && list.size() > 0 && list.get(0) != null) {
            bigText.bigText(buildMessageLine(list.get(0)));
        }
        String str = null;
        if (coreService != null) {

            if (coreService.getConfiguration2() != null) {
                str = coreService.getConfiguration2().username;
            }
            // Before Lollipop the summary also carries the unopened count, appended after the
            // username.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                str = str + " " + numUnopened + " " + coreService.getString(UiResources.StringRes.unopened_msgs);
            }

            bigText.setSummaryText(str);
        }
        return bigText;
    }

    private Notification.Style createInboxStyle(int numNew, int numUnopened, List<MessageMetaData> list) {
        int i = 0;
        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
        int itemCount = list != null ? list.size() : 0;
        // At most eight lines are shown, whatever the list's size.
        if (itemCount >= 8) {
            itemCount = 8;
        }
        Debugger.s("MNSF", "getNotifyInboxStyle: " + numNew + ", " + numUnopened + ", " + itemCount + ", " + list);
        if (list != null) {
            while (i < itemCount) {
                MessageMetaData entry = list.get(i);
                if (entry != null) {
                    inboxStyle.addLine(buildMessageLine(entry));
                }
                i++;
            }
        }
        // numNew2 is the number of messages the shown lines are taken to cover, one less than the
        // cap when the cap applies. New messages beyond it are reported as "+N more"; for example,
        // a five-entry list with numNew 9 gives five lines and "+4 more".
        int numNew2 = itemCount >= 8 ? --itemCount : itemCount;
        String str = null;
        if (coreService != null) {
            if (coreService.getConfiguration2() != null) {
                str = coreService.getConfiguration2().username;
            }
            if (numNew > numNew2) {
                str = (str != null ? str + " " : "") + "+" + (numNew - numNew2) + " " + coreService.getString(UiResources.StringRes.more);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                str = str + ", " + numUnopened + " " + coreService.getString(UiResources.StringRes.unopened_msgs);
            }
            inboxStyle.setSummaryText(str);

        }
        return inboxStyle;
    }

    private Spannable buildMessageLine(MessageMetaData entry) {
        Spannable line;
        if (entry != null) {
            // len covers the leading newline and the sender name, so the first span styles just
            // the sender and the second styles the rest of the line.
            int len = 1 + (entry.from != null ? entry.from.length() : 0);
            String str = entry.group != null ? " (" + stripDomain(entry.group) + ")" : "";
            String msg = entry.summary;
            // A missing summary becomes empty text, or "image" when bit value 2 of the type is
            // set.
            if (msg == null) {
                msg = "";
                if ((entry.type & 2) == 2) {
                    msg = "image";
                }
            }
            line = new SpannableString("\n" + entry.from + str + " " + msg);
            line.setSpan(new StyleSpan(1), 0, len, 33);
            line.setSpan(new StyleSpan(0), len, line.length(), 33);
        } else {
            line = new SpannableString("");
        }
        return line;
    }

    /**
     * Cuts the group name at the first '%', or at the first '@' if there is no '%', and otherwise
     * keeps it whole; for example "ops%x" becomes "ops".
     */
    private String stripDomain(String str) {
        int eidx = str.length();
        if (str.contains("%")) {
            eidx = str.indexOf(37);
        } else if (str.contains("@")) {
            eidx = str.indexOf(64);
        }
        return str.substring(0, eidx);
    }
}
