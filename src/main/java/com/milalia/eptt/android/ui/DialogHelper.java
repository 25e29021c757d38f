/*
 * Builds, fills in and removes the app's managed dialogs, each picked by an integer id. The show
 * methods store a dialog's inputs in static fields and then call the activity's showDialog or
 * removeDialog. These inputs include the title, caller name, message counts, pending entry,
 * listeners, error code and extra message. The builders createDialog, createPermissionDialog and
 * createYesNoDialog read those fields when they build, and record the id in currentDialogId or
 * permissionDialogId. updateDialogMessage sets the text of an already built dialog for ids 2, 4,
 * 14, 15, 22 and 25. removeBenignDialogs clears fixed id lists, but keeps the call-end dialog when
 * its reason is not benign.
 */
package com.milalia.eptt.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.milalia.eptt.android.map.AppResources.ResourceStrings;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.ui.DisplayNames;
import com.milalia.eptt.android.common.ui.led.NotificationChannels;
import com.milalia.eptt.android.service.ExpirableTask;
import com.milalia.eptt.android.service.SortableEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Has only static members, so every caller shares one set of dialog inputs and the last value
 * written before a build or prepare is the one shown.
 */
public class DialogHelper {

    // Contains most dialog handling for MainActivity.
    private static CharSequence dialogTitle;
    /**
     * Title and message for the yes/no dialog ids 34 to 42, set by showCustomDialog and read only
     * when createYesNoDialog builds the dialog.
     */
    private static String customTitle;
    private static String customMessage;
    /**
     * Button listeners for the yes/no dialogs. createYesNoDialog copies them into finals, so each
     * built dialog keeps the pair that was current when it was built, and a null listener leaves
     * that button without a handler from this class.
     */
    private static DialogInterface.OnClickListener customPositiveListener;
    private static DialogInterface.OnClickListener customNegativeListener;
    /**
     * Copy of the call end reason taken when dialog 2 is built. removeBenignDialogs checks this
     * copy against benignCallEndReasons, and it keeps its value after updateDialogMessage resets
     * the activity's own reason to -1.
     */
    private static int callEndReason;
    /**
     * Error code whose text and details dialog 17 shows, in both createDialog and
     * createPermissionDialog. It is set through setErrorCode or one of its int aliases, and it is
     * read at build time only.
     */
    private static int errorCode;
    /**
     * Name appended to the messages of dialogs 14 and 15 by updateDialogMessage, so it also
     * reaches a dialog that is reused rather than rebuilt.
     */
    private static String callerName;
    /**
     * Entry named by the block-calls dialog 25 and passed to setDefaultContact when that dialog is
     * confirmed. It must be a GroupList.Entry or a ContactList.Entry, because updateDialogMessage
     * casts any other type to ContactList.Entry, and that cast throws ClassCastException.
     */
    private static List.Entry pendingEntry;
    /**
     * When true, confirming dialog 25 also calls refreshInCall after the default contact is set.
     */
    private static boolean pendingFlag;
    /**
     * Free text shared by many dialogs. Ids 8, 11, 50, 51 and 52 append it after a blank line, 48
     * shows it alone, 4 takes it as its message on prepare, and permission dialogs 53 and 54 add
     * it to their text. Every setter overwrites the one value.
     */
    private static String extraMessage;
    /**
     * Unopened and new message counts shown by dialog 22, written together by
     * showRxNewMessageDialog just before that dialog is rebuilt.
     */
    private static int unopenedCount;
    private static int newMessageCount;
    /**
     * Contacts and member flag passed to CreateGroupDialog for id 31; showContactListDialog sets
     * both and removes 31 first, so the new values reach a fresh dialog.
     */
    private static ContactList.Entry[] contactEntries;
    private static boolean memberFlag;
    /**
     * Contact passed to ContactInfoDialog for id 32, set by showContactInfoDialog.
     */
    private static ContactList.Entry contactEntry;
    /**
     * Cancel listener for the cancelable progress dialog 9. Both the back key and the dialog's
     * Cancel button reach it, because that button calls cancel() rather than dismiss().
     */
    private static DialogInterface.OnCancelListener progressCancelListener;
    /**
     * Generation counter for progress dialog 0, raised by both showProgressDialog and
     * showProgressDialogTimed, so that a pending timed removal can tell whether dialog 0 was shown
     * again. Example: a timed show sets it to 4 and a plain show then raises it to 5. When the
     * timer fires it checks 4 == 5, which fails, so the newer dialog stays.
     */
    private static int progressShowCount;
    /**
     * Id last passed to createDialog or createYesNoDialog, or -1 when the activity was finishing
     * or the id had no case. It stays set even when case 2 returns a null dialog.
     */
    private static int currentDialogId;

    // Permission dialog requests.
    private static int permissionDialogId;
    /**
     * Permissions and request code cached by setPermissionRequest. The OK button of dialog 53
     * passes them to requestPermissions, so they must be set before 53 is shown.
     */
    private static String[] permissions;
    private static int requestCode;
    // The activity that asked for the cached permission request.
    private static PermissionAwareActivity requestActivity;

    /**
     * Ids cleared by removeBenignDialogs when fatal is true. The list has no 2, so the call-end
     * dialog survives a fatal clear, and it has no 23, 24, 58 or 59, so the emergency dialogs
     * survive too.
     */
    private final static int[] removeAllDialogIds = {0, 9, 13, 16, 17, 21, 22, 25, 26, 27, 28, 29, 30, 31, 32, 34,
            35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 46, 47, 48, 57, 60};

    /**
     * Ids cleared on a non-fatal clear. Compared with the fatal list it adds 1 to 5, 7, 8, 11, 12
     * and 50 to 52. Id 2 is listed but skipped in the loop, because
     * removeBenignCallEndReasonDialog decides it separately.
     */
    private final static int[] removeBenignDialogIds = {0, 1, 2, 3, 4, 5, 7, 8, 9, 11, 12, 13, 16, 17, 21, 22, 25,
            26, 27, 28, 29, 30, 31, 32, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 46, 47, 48, 50, 51, 52, 57, 60};

    /**
     * Call end reasons for which a non-fatal clear also removes dialog 2. Reasons 17, 20, 21,
     * anything above 23 and -1 are absent. For example, a call that ended with reason 17 keeps its
     * dialog on screen through removeBenignDialogs(activity, false).
     */
    private final static int[] benignCallEndReasons = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
            18, 19, 22, 23};

    private static final String[] dialogNames = {
            "DIALOG_WAITING",
            "EID_FAILURE_DIALOG",
            "END_CALL_DIALOG",
            "LM_FAILURE_DIALOG",
            "PROVISION_FAILURE_DIALOG",
            "LICENSE_FAILURE_DIALOG",
            "DIALOG_LOCATION_SETTINGS",
            "REACTIVATE_DIALOG",
            "SOFTWARE_INVALID_DIALOG",
            "DIALOG_WAITING_CANCELABLE",
            "SUB_TIMEOUT_DIALOG",
            "AUTH_FAILURE_DIALOG",
            "ENDLESS_ALERT_SILENCE_DIALOG",
            "SET_CONTACT_GROUP_DND_FAILURE_DIALOG",
            "INCOMING_ALERT_CALL_DIALOG",
            "CANCEL_ALERT_CALL_DIALOG",
            "SERVER_BUSY_DIALOG",
            "OPERATION_FAILURE_DIALOG",
            "INVALID_MAP_LIB",
            "EMERGENCY_CALL_DISABLED",
            "RX_NEW_MESSAGE",
            "EMERGENCY_CALL_PROGRESS",
            "AMR_EMERGENCY_CALL_RECORD_COMPLETED_PROGRESS",
            "CONFIRM_BLOCK_CALLS",
            "CONFIRM_END_CALL_DIALOG",
            "DIALOG_MAP_ACTIONS",
            "DIALOG_SEND_MESSAGE_WAITING",
            "SORT_MESSAGES",
            "GROUP_MISSING",
            "CREATE_GROUP",
            "VIEW_CONTACT_INFO",
            "SERVER_TOO_OLD_FAILURE_DIALOG",
            "CONFIRM_CONFIG_RESET",
            "CONFIRM_REMOVE_GROUP",
            "CONFIRM_DELETE_GROUP",
            "CONFIRM_HIDE_GROUP",
            "CONFIRM_MARK_ALL_MSGS_READ",
            "CONFIRM_DELETE_ALL_MSGS",
            "CONFIRM_QUIT",
            "CONFIRM_REMOVE_CONTACTS",
            "CONFIRM_REMOVE_CONTACTS",
            "CONFIRM_DELETE_ALL_RECENTS",
            "SEARCH_WAITING",
            "SEARCH_FAILURE",
            "DIALOG_LOC_CON_FAILURE",
            "DIALOG_CFG_MAP",
            "DIALOG_MAP_CLUSTER_ACTIONS",
            "VIEW_CLUSTER_CONTACT_INFO",
            "DIALOG_LOCATION_PERMISSIONS",
            "DEVICE_UNSTRUSTED_DIALOG",
            "USER_NOT_FOUND",
            "SERVER_UNSTRUSTED_DIALOG",
            "REQUEST_PERMISSION_RATIONALE",
            "REQUEST_PERMISSION_DENIED",
            "FATAL_ERROR",
            "NOTIFICATIONS_DISABLED",
            "VIEW_GROUP_INFO",
            "AMR_EMERGENCY_CALL_PROGRESS",
            "AMR_EMERGENCY_CALL_DELIVERY_PROGRESS",
            "ADHOC_CONTACTS_MISSING"
    };

    /**
     * Builds the dialog for a MainActivity id from the static inputs and records the id in
     * currentDialogId. It returns null for a finishing activity, for an unknown id, or for a
     * call-end dialog 2 that has nothing to say. Most alert cases remove their own id from their
     * button and cancel handlers. The activity then drops its cached instance, and the next
     * showDialog builds a new one instead of reusing this one.
     */
    public static Dialog createDialog(final MainActivity activity, final int id) {
        Dialog dialog = null;
        // A finishing activity gets no dialog, and the id is cleared so that currentDialogId does
        // not keep naming a dialog that was not built.
        if (activity == null || activity.isFinishing()) {
            currentDialogId = -1;
            return dialog;
        }

        currentDialogId = id;

        switch (id) {
            // Plain progress dialog. It is not cancelable, so the back key does not dismiss it and
            // removeDialog(0) is needed to take it down. Its title is whatever dialogTitle held
            // when it was built.
            case 0: {
                ProgressDialog pdialog = new ProgressDialog(activity);
                pdialog.setCancelable(false);
                pdialog.setTitle(dialogTitle);
                pdialog.setMessage(activity.getString(ResourceStrings.please_wait));
                pdialog.setIndeterminate(true);
                dialog = pdialog;
            }
            break;
            case 1:
                // The OK handler is empty and does not remove id 1, so a later showDialog(1)
                // reuses this instance.
                dialog = new AuthDialog.Builder(activity)
                        .setTitleRes(ResourceStrings.activation_failure)
                        .setMessageRes(ResourceStrings.bad_activation_code)
                        .setNegativeButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                break;
            case 2:
                // refreshCallEndState runs first, so that isMobileOriginated and getCallEndReason
                // read the values of the call that just ended.
                activity.refreshCallEndState();
                final boolean mobileOriginated = activity.isMobileOriginated();
                callEndReason = activity.getCallEndReason();

                // Only show the dialog for mobile originated calls or reasons with a message.
                if (!mobileOriginated
                        && callEndReason != 1
                        && callEndReason != 6
                        && callEndReason != 7
                        && callEndReason != 8
                        && callEndReason != 9
                        && callEndReason != 12
                        && callEndReason != 13
                        && callEndReason != 10
                        && callEndReason != 14
                        && callEndReason != 11
                        && callEndReason != 15
                        && callEndReason != 16
                        && callEndReason != 3
                        && callEndReason != 4
                        && callEndReason != 5
                        && callEndReason != 17
                        && callEndReason != 19
                        && callEndReason != 22
                        && callEndReason != 23) {
                    // Returns null here while currentDialogId stays 2. The reasons checked above
                    // are exactly those that updateDialogMessage maps to a message, and
                    // mobile-originated calls always get a text, so a dialog is built only when it
                    // will have something to show.
                    break;
                }

                // The unavailable message set here is replaced by updateDialogMessage. That method
                // also decides whether the neutral send-message button stays visible.
                AuthDialog.Builder builder =
                        new AuthDialog.Builder(activity).setTitleRes(ResourceStrings.alert)
                                .setMessageRes(ResourceStrings.unavailable)
                                .setPositiveButtonRes(ResourceStrings.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // OK removes the dialog, clears the
                                                // ignore-tab-change flag, and drops the contact and
                                                // group selection tied to the ended call.
                                                activity.removeDialog(id);
                                                activity.setIgnoreTabChange(false);
                                                activity.setSelectedContacts(null);
                                                activity.setLastSelectedGroup(null);
                                            }
                                        });

                // Send-message removes the dialog before starting the send, so the composer is not
                // shown under a stale call-end dialog. updateDialogMessage hides this button when
                // messaging is not allowed.
                builder.setNeutralButtonRes(ResourceStrings.send_message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                                activity.setIgnoreTabChange(false);
                                activity.startSendMessage();
                            }
                        });
                // The back key cleans up the same way as OK, so the selection does not outlive the
                // dialog.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.removeDialog(id);
                        activity.setIgnoreTabChange(false);

                        activity.setSelectedContacts(null);
                        activity.setLastSelectedGroup(null);
                    }
                });
                dialog = builder.create();
                break;
            // Cancelable progress dialog. Its title and cancel listener are read here at build
            // time, so a later showDialog(9) that reuses a kept instance keeps the values from its
            // first build.
            case 9: {
                ProgressDialog pdialog = new ProgressDialog(activity);
                pdialog.setCancelable(true);
                pdialog.setTitle(dialogTitle);
                pdialog.setMessage(activity.getString(ResourceStrings.please_wait));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(progressCancelListener);
                pdialog.setButton(activity.getString(ResourceStrings.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel() rather than dismiss(), so the Cancel button runs
                                // progressCancelListener just as the back key does.
                                dialog.cancel();
                            }
                        });
                dialog = pdialog;
            }
            break;
            // The message resource id comes from ListViewHelper.getResultMessageId and is fixed
            // when the dialog is built.
            case 3:
                dialog = new AuthDialog.Builder(activity)
                        .setTitleRes(ResourceStrings.alert)
                        .setMessageRes(ListViewHelper.getResultMessageId())
                        .setNegativeButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.removeDialog(id);
                            }
                        })
                        .create();
                break;
            // Both OK and the back key go to the provisioning screen. The activation-failure
            // message set here is replaced by extraMessage in updateDialogMessage.
            case 4:
                dialog = new AuthDialog.Builder(activity)
                        .setTitleRes(ResourceStrings.activation_failure)
                        .setMessageRes(ResourceStrings.activation_failure)
                        .setNegativeButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.launchProvisionActivity();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.launchProvisionActivity();
                            }
                        })
                        .create();
                break;
            // Not cancelable, so the user must choose Update, Deactivate or Quit. The message is
            // error 2's details, plus extraMessage after a blank line when it is set, and it is
            // fixed when the dialog is built.
            case 8:
                dialog = new AuthDialog.Builder(activity)
                        .setTitle(ErrorMessages.getErrorText(2))
                        .setCancelable(false)
                        .setMessage(ErrorMessages.getErrorDetails(2)
                                + ((extraMessage != null) ? ("\n\n" + extraMessage) : ""))
                        .setNegativeButtonRes(ResourceStrings.update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Builds a market details intent for this package. The finally
                                // block quits whether the intent starts or no activity handles it,
                                // in which case only a warning is logged.
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + activity.getPackageName()));
                                try {
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Debugger.w("DH", "SOFTWARE_INVALID_DIALOG: No market" + e);
                                } finally {
                                    activity.quit(true);
                                }
                            }
                        })
                        .setPositiveButtonRes(ResourceStrings.deactivate_menu, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.endCallAndStay();
                            }
                        })
                        .setNeutralButtonRes(ResourceStrings.menu_quit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.quit(true);
                            }
                        })
                        .create();
                break;
            // OK behaviour comes from the activity's reactivate listener. Cancel and the back key
            // both call clearCallDialogs(false), and the app name is formatted into the message.
            case 7:
                dialog = new AuthDialog.Builder(activity).setTitleRes(ResourceStrings.alert)
                        .setMessage(String.format(activity.getString(ResourceStrings.reactivate_msg), activity.getString(ResourceStrings.app_name)))
                        .setPositiveButtonRes(ResourceStrings.ok, activity.getReactivateOkListener())
                        .setNeutralButtonRes(ResourceStrings.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.clearCallDialogs(false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.clearCallDialogs(false);
                            }
                        })
                        .create();
                break;
            // OK and the back key both turn off audio on the voice service, when one is present,
            // before removing the dialog.
            case 12:
                dialog = new AuthDialog.Builder(activity)
                        .setTitleRes(ResourceStrings.missed_call)
                        .setNegativeButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activity.getVoiceService() != null) {
                                    activity.getVoiceService().disableAudio();
                                }
                                activity.removeDialog(id);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (activity.getVoiceService() != null) {
                                    activity.getVoiceService().disableAudio();
                                }
                                activity.removeDialog(id);
                            }
                        })
                        .create();
                break;
            // Shows the text and details for error code 29. OK and the back key both remove the
            // id, so the next show builds a new dialog.
            case 13:
                dialog = new AuthDialog.Builder(activity)
                        .setTitle(ErrorMessages.getErrorText(29))
                        .setMessage(ErrorMessages.getErrorDetails(29))
                        .setNegativeButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.removeDialog(id);
                            }
                        })
                        .create();
                break;
            // The message with the caller name is filled in by updateDialogMessage. The back key
            // rejects the call just as Ignore does.
            case 14:
                dialog = new AuthDialog.Builder(activity)
                        .setMessageRes(ResourceStrings.incoming_call)
                        .setPositiveButtonRes(ResourceStrings.answer, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.answerCall();
                            }
                        })
                        .setNeutralButtonRes(ResourceStrings.ignore, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.rejectCall();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.rejectCall();
                            }
                        })
                        .create();
                break;
            // Cancel-alert and the back key both set the first call's state to 2. When
            // getFirstCall returns null, nothing changes.
            case 15:
                dialog = new AuthDialog.Builder(activity)
                        .setMessageRes(ResourceStrings.alerting_user)
                        .setNeutralButtonRes(ResourceStrings.cancel_alert, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SortableEntry entry = activity.getFirstCall();
                                if (entry != null) {
                                    entry.setState(2);
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                SortableEntry entry = activity.getFirstCall();
                                if (entry != null) {
                                    entry.setState(2);
                                }
                            }
                        })
                        .create();
                break;
            // Not cancelable. Its only button, whose label has the app name formatted in, ends the
            // call and then quits.
            case 16: {
                final String appName = activity.getString(ResourceStrings.app_name);
                dialog = new AuthDialog.Builder(activity).setTitle(ErrorMessages.getErrorText(1)).setCancelable(false)
                        .setMessage(ErrorMessages.getErrorDetails(1))
                        .setNegativeButton(String.format(activity.getString(ResourceStrings.quit), appName), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.endCallAndStay();
                                activity.quit(true);
                            }
                        })
                        .create();
            }
            break;
            // A license failure quits the app on OK and on the back key alike.
            case 5:
                dialog = new AuthDialog.Builder(activity)
                        .setTitleRes(ResourceStrings.license_failure)
                        .setMessageRes(ResourceStrings.license_failure_msg)
                        .setNegativeButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.quit(true);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.quit(true);
                            }
                        })
                        .create();
                break;
            // OK opens the location source settings, and falls back to the security settings when
            // no activity handles the first intent. If neither can start, the failure is ignored.
            // Only Cancel and the back key remove the id.
            case 6:
                dialog = new AuthDialog.Builder(activity).setTitleRes(ResourceStrings.loc_settings)
                        .setMessage(String.format(activity.getString(ResourceStrings.loc_settings_msg), activity.getString(ResourceStrings.app_name)))
                        .setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    activity.startActivity(gpsOptionsIntent);
                                } catch (ActivityNotFoundException e) {
                                    try {
                                        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException ignored) {
                                    }
                                }
                            }
                        })
                        .setNeutralButtonRes(ResourceStrings.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.removeDialog(id);
                            }
                        })
                        .create();
                break;
            // Cases 11, 50, 51 and 52 differ only in their error code, which is 0, 20, 45 and 31.
            // Each one is not cancelable, and its OK button removes the dialog and ends the call.
            // The other button opens email support, and extraMessage is appended after a blank
            // line when it is set.
            case 11:
                dialog = new AuthDialog.Builder(activity).setTitle(ErrorMessages.getErrorText(0)).setCancelable(false)
                        .setMessage(ErrorMessages.getErrorMessage(false, 0) + (extraMessage != null ? "\n\n" + extraMessage : ""))
                        .setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                                activity.endCallAndStay();
                            }
                        })
                        .setNegativeButtonRes(ResourceStrings.email_support, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.openEmailSupport();
                            }
                        })
                        .create();
                break;
            case 50:
                dialog = new AuthDialog.Builder(activity).setTitle(ErrorMessages.getErrorText(20)).setCancelable(false)
                        .setMessage(ErrorMessages.getErrorMessage(false, 20) + (extraMessage != null ? "\n\n" + extraMessage : ""))
                        .setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                                activity.endCallAndStay();
                            }
                        })
                        .setNegativeButtonRes(ResourceStrings.email_support, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.openEmailSupport();
                            }
                        })
                        .create();
                break;
            case 51:
                dialog = new AuthDialog.Builder(activity).setTitle(ErrorMessages.getErrorText(45)).setCancelable(false)
                        .setMessage(ErrorMessages.getErrorMessage(false, 45) + (extraMessage != null ? "\n\n" + extraMessage : ""))
                        .setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                                activity.endCallAndStay();
                            }
                        })
                        .setNegativeButtonRes(ResourceStrings.email_support, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.openEmailSupport();
                            }
                        })
                        .create();
                break;
            case 52:
                dialog = new AuthDialog.Builder(activity).setTitle(ErrorMessages.getErrorText(31)).setCancelable(false)
                        .setMessage(ErrorMessages.getErrorMessage(false, 31) + (extraMessage != null ? "\n\n" + extraMessage : ""))
                        .setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                                activity.endCallAndStay();
                            }
                        })
                        .setNegativeButtonRes(ResourceStrings.email_support, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.openEmailSupport();
                            }
                        })
                        .create();
                break;
            // errorCode is read at build time, so a later setErrorCode reaches the screen only
            // after this dialog is removed, which both its OK and back handlers do.
            case 17:
                dialog = new AuthDialog.Builder(activity).setTitle(ErrorMessages.getErrorText(errorCode)).setMessage(ErrorMessages.getErrorDetails(errorCode))
                        .setNegativeButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.removeDialog(id);
                            }
                        })
                        .create();
                break;
            // Shows extraMessage alone. showMessageDialog removes 48 before showing it, so each
            // message gets a freshly built dialog.
            case 48:
                dialog = new AuthDialog.Builder(activity).setMessage(extraMessage).setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(id);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.removeDialog(id);
                    }
                }).create();
                break;
            // The app name is formatted into the message. OK and the back key both remove the id.
            case 18:
                dialog = new AuthDialog.Builder(activity).setTitleRes(ResourceStrings.alert)
                        .setMessage(String.format(activity.getString(ResourceStrings.invalid_map_lib_msg), activity.getString(ResourceStrings.app_name)))
                        .setNegativeButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.removeDialog(id);
                            }
                        })
                        .create();
                break;
            // OK stops the message alert, resets the message store positions and switches to the
            // messages tab. The back key does the same except for the tab switch. The text with
            // the counts comes from updateDialogMessage.
            case 22:
                dialog = new AuthDialog.Builder(activity).setTitleRes(ResourceStrings.rx_new_message_title)
                        .setMessageRes(ResourceStrings.new_message)
                        .setNegativeButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (activity.getVoiceService() != null) {
                                    activity.getVoiceService().stopMessageAlert();
                                }
                                if (activity.getMessageStore() != null) {
                                    activity.getMessageStore().resetPositions();
                                }
                                activity.displayTab(MainTab.messagesTab.getOrdinal());
                                activity.removeDialog(id);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (activity.getVoiceService() != null) {
                                    activity.getVoiceService().stopMessageAlert();
                                }
                                if (activity.getMessageStore() != null) {
                                    activity.getMessageStore().resetPositions();
                                }
                                activity.removeDialog(id);
                            }
                        })
                        .create();
                break;
            case 21:
                dialog = new AuthDialog.Builder(activity).setTitleRes(ResourceStrings.alert).setMessageRes(ResourceStrings.emergency_call_disabled)
                        .setNegativeButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                                }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.removeDialog(id);
                    }
                })
                        .create();
                break;
            // Non-cancelable progress dialog with the emergency title. Neither clear list contains
            // 24, so removeBenignDialogs leaves it up.
            case 24:
                ProgressDialog pdialog = new ProgressDialog(activity);
                pdialog.setCancelable(false);
                pdialog.setTitle(ResourceStrings.emergency);
                pdialog.setMessage(activity.getString(ResourceStrings.emergency_call_record_completed_progress_msg));
                pdialog.setIndeterminate(true);
                dialog = pdialog;
                break;
            case 23:
                // The shared emergencyCancelListener is given this activity first, so that its
                // hold timeout, scheduler calls and expiry all act on this activity.
                emergencyCancelListener.setActivity(activity);
                AlertDialog ecdialog = new AuthDialog.Builder(activity).setTitleRes(ResourceStrings.emergency_call_active_title)
                        .setMessageRes(ResourceStrings.emergency_call_active_message)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // The back key shows 23 again, so the dialog cannot be cancelled away.
                            // Leaving emergency mode goes through a held key or a held button
                            // instead.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Debugger.i("DH", "EME recording. can't cancel emergency call progress");
                                activity.showDialog(23);
                            }
                        })
                        .setOnKeyListener(emergencyCancelListener)
                        .setNeutralButtonRes(ResourceStrings.cancel, new DialogInterface.OnClickListener() {
                            // Tapping Cancel does nothing, because the touch listener attached
                            // below consumes the touches, so only a hold on the button counts.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing.
                            }
                        })
                        .setModal(true)
                        .create();
                // The dialog is shown here, inside create, because an AlertDialog's buttons exist
                // only once it has been shown. Before that, getButton on the next line would
                // return null.
                ecdialog.show();
                ecdialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnTouchListener(emergencyCancelListener);
                dialog = ecdialog;
                break;
            // Cases 58 and 59 are non-cancelable emergency progress dialogs that differ only in
            // their message. Like 23 and 24, neither id is in a clear list.
            case 58: {
                ProgressDialog apdialog = new ProgressDialog(activity);
                apdialog.setCancelable(false);
                apdialog.setTitle(ResourceStrings.emergency);
                apdialog.setMessage(activity.getString(ResourceStrings.amr_emergency_call_progress));
                apdialog.setIndeterminate(true);
                dialog = apdialog;
            }
            break;
            case 59: {
                ProgressDialog apdialog = new ProgressDialog(activity);
                apdialog.setCancelable(false);
                apdialog.setTitle(ResourceStrings.emergency);
                apdialog.setMessage(activity.getString(ResourceStrings.amr_emergency_call_delivery_progress));
                apdialog.setIndeterminate(true);
                dialog = apdialog;
            }
            break;
            // OK removes the dialog, then sets pendingEntry as the default contact, and calls
            // refreshInCall only when pendingFlag is set. Cancel and the back key only remove it.
            // The confirmation text comes from updateDialogMessage.
            case 25:
                dialog = new AuthDialog.Builder(activity).setMessageRes(ResourceStrings.block_calls).setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(id);
                        activity.setDefaultContact(pendingEntry);
                        if (pendingFlag) {
                            activity.refreshInCall();
                        }
                    }
                }).setNeutralButtonRes(ResourceStrings.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(id);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.removeDialog(id);
                    }
                }).create();
                break;
            // OK removes the dialog and then calls refreshInCall. Cancel and the back key only
            // remove it.
            case 26:
                dialog = new AuthDialog.Builder(activity).setMessageRes(ResourceStrings.confirmEndCall).setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(id);
                        activity.refreshInCall();
                    }
                })
                        .setNeutralButtonRes(ResourceStrings.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.removeDialog(id);
                            }
                        })
                        .create();
                break;
            case 29:
                // The activity is passed both as the context and as the second argument, along
                // with its current surveillance level, which is read at build time.
                dialog = new SortOrderDialog(activity, activity, activity.getSurveillanceLevel());
                break;
            case 30:
                dialog = new AuthDialog.Builder(activity).setMessageRes(ResourceStrings.missing_group).setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(id);
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.removeDialog(id);
                            }
                        })
                        .create();
                break;
            // Built from contactEntries and memberFlag as showContactListDialog set them, along
            // with the activity's list manager and service configuration.
            case 31:
                dialog = new CreateGroupDialog(activity, activity.getListManager(), contactEntries, memberFlag, activity.getServiceConfiguration());
                break;
            case 32:
                // Shows contactEntry as set by showContactInfoDialog, which removes 32 first so
                // each contact gets a new dialog.
                dialog = new ContactInfoDialog(activity, contactEntry);
                break;
            case 33:
                // Not cancelable, and Quit ends the call and quits. The details pass through
                // String.format with no arguments, so a percent sign in them is read as a format
                // specifier.
                dialog = new AuthDialog.Builder(activity)
                        .setTitle(ErrorMessages.getErrorText(48)).setCancelable(false)
                        .setMessage(String.format(ErrorMessages.getErrorDetails(48)))
                        .setNegativeButtonRes(ResourceStrings.menu_quit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.endCallAndStay();
                                activity.quit(true);
                            }
                        })
                        .create();
                break;
            // OK removes the dialog, checks the notification permission again and opens the
            // notification channel settings with a null channel. The back key only removes the
            // dialog and checks the permission again.
            case 56: {
                final String appName = activity.getString(ResourceStrings.app_name);
                String msg = String.format(activity.getString(ResourceStrings.notifications_disabled), appName);

                dialog = new AuthDialog.Builder(activity).setMessage(msg).setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(id);
                        activity.checkNotificationPermission();

                        NotificationChannels.openChannelSettings(activity, null);
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.removeDialog(id);
                                activity.checkNotificationPermission();
                            }
                        })
                        .create();
            }
            break;
            case 60:
                // Shows the missing ad hoc contacts text. OK and the back key both remove the id.
                dialog = new AuthDialog.Builder(activity).setMessageRes(ResourceStrings.missing_adhoc_contacts).setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(id);
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.removeDialog(id);
                            }
                        })
                        .create();
                break;
            default:
                // Unknown ids build nothing and clear currentDialogId.
                currentDialogId = -1;
                break;
        }
        return dialog;
    }

    /**
     * Builds the dialogs of a PermissionAwareActivity and tracks the id in permissionDialogId
     * instead of currentDialogId. Ids 30, 60 and 17 match their MainActivity versions. Ids 53 and
     * 54 use the request cached by setPermissionRequest, and 55 leads on to showFatalError.
     */
    public static Dialog createPermissionDialog(final PermissionAwareActivity activity, final int id) {
        Dialog dialog = null;

        if (activity == null || activity.isFinishing()) {
            permissionDialogId = -1;
            return dialog;
        }

        permissionDialogId = id;

        switch (id) {
            case 30:
                dialog = new AuthDialog.Builder(activity).setMessageRes(ResourceStrings.missing_group).setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(id);
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.removeDialog(id);
                            }
                        })
                        .create();
                break;
            case 60:
                dialog = new AuthDialog.Builder(activity).setMessageRes(ResourceStrings.missing_adhoc_contacts).setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.removeDialog(id);
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.removeDialog(id);
                            }
                        })
                        .create();
                break;
            case 17:
                dialog = new AuthDialog.Builder(activity).setTitle(ErrorMessages.getErrorText(errorCode)).setMessage(ErrorMessages.getErrorDetails(errorCode))
                        .setNegativeButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.removeDialog(id);
                            }
                        })
                        .create();
                break;
            case 53:
                // The message is extraMessage with a leading space, or empty when it is null. OK
                // removes the dialog and then requests the cached permissions with the cached
                // request code and false as the third argument. Neither field is checked here, so
                // setPermissionRequest must run first.
                dialog = new AuthDialog.Builder(activity).setTitleRes(ResourceStrings.permission_title)
                        .setMessage(extraMessage != null ? " " + extraMessage : "")
                        .setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Debugger.i("DH", "requestPermissions");
                                activity.removeDialog(id);
                                activity.requestPermissions(permissions, requestCode, false);
                            }
                        })
                        .create();
                break;
            case 54:
                // The denied text is followed by a blank line and then extraMessage with a leading
                // space. OK removes the dialog and opens the app's settings screen.
                dialog = new AuthDialog.Builder(activity)
                        .setTitleRes(ResourceStrings.permission_denied_title)
                        .setMessage(activity.getString(ResourceStrings.permission_denied_text) +
                                "\n\n" + (extraMessage != null ? " " + extraMessage : ""))
                        .setPositiveButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                                activity.openAppSettings();
                            }
                        })
                        .create();
                break;
            case 55:
                // Shows error 18. OK and the back key both remove the dialog first and then call
                // showFatalError.
                dialog = new AuthDialog.Builder(activity).setTitle(ErrorMessages.getErrorText(18)).setMessage(ErrorMessages.getErrorDetails(18))
                        .setNegativeButtonRes(ResourceStrings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                                activity.showFatalError();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.removeDialog(id);
                                activity.showFatalError();
                            }
                        })
                        .create();
                break;
            default:
                // Unknown ids build nothing and clear permissionDialogId.
                permissionDialogId = -1;
                break;
        }
        return dialog;
    }

    /**
     * Builds one shared yes/no layout for ids 34 to 42 from customTitle, customMessage and the
     * custom listeners. Any other id returns null. It writes the same currentDialogId field as
     * createDialog, so the latest build from either method is what getCurrentDialogId reports.
     */
    public static Dialog createYesNoDialog(final Activity activity, final int id) {
        Dialog dialog = null;

        if (activity == null || activity.isFinishing()) {
            currentDialogId = -1;
            return dialog;
        }

        currentDialogId = id;

        switch (id) {
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                final DialogInterface.OnClickListener positiveListener = customPositiveListener;
                final DialogInterface.OnClickListener negativeListener = customNegativeListener;
                // Yes maps to the positive button and No to the neutral one. When a listener is
                // null, the builder gets null for that button, so pressing it does not call
                // removeDialog.
                AuthDialog.Builder alert = new AuthDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(customTitle)
                        .setMessage(customMessage)
                        .setPositiveButtonRes(android.R.string.yes, (positiveListener != null) ? new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                                // The listener is captured at creation time, so a later
                                // showCustomDialog doesn't change what an open dialog's buttons do.
                                // The dialog is removed first so the listener may show the same id
                                // again.
                                positiveListener.onClick(dialog, which);
                            }
                        } : null)
                        .setNeutralButtonRes(android.R.string.no, (negativeListener != null) ? new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the dialog before calling the caller's listener, in the
                                // same order as the Yes handler.
                                activity.removeDialog(id);
                                negativeListener.onClick(dialog, which);
                            }
                        } : null)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // The back key only removes the dialog, and neither custom listener
                            // runs.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.removeDialog(id);
                            }
                        });
                dialog = alert.create();
                break;

            default:
                currentDialogId = -1;
                break;
        }
        return dialog;
    }

    // Updates the messages of prepared dialogs.
    public static void updateDialogMessage(final MainActivity activity, final int id, Dialog dialog) {

        // A finishing activity clears currentDialogId and leaves the dialog untouched.
        if (activity == null || activity.isFinishing()) {
            currentDialogId = -1;
            return;
        }

        switch (id) {
            // Call end reason dialog.
            case 2:
                activity.refreshCallEndState();
                final boolean mobileOriginated = activity.isMobileOriginated();

                String msg = null;
                // A mobile-originated call starts with the generic contacts-unavailable text, and
                // a listed reason then overrides it. Example: a mobile-originated call that ended
                // with reason 6 shows the busy text, while one with reason 20 keeps the generic
                // text.
                if (mobileOriginated) {
                    msg = activity.getString(ResourceStrings.contacts_unavailable);
                }
                int reason = activity.getCallEndReason();

                if (reason == 1) {
                    msg = activity.getString(ResourceStrings.no_resources);
                } else if (reason == 6) {
                    msg = activity.getString(ResourceStrings.busy);
                } else if (reason == 7) {
                    msg = activity.getString(ResourceStrings.list_not_synced);
                } else if (reason == 8) {
                    msg = activity.getString(ResourceStrings.group_full);
                } else if (reason == 9) {
                    msg = activity.getString(ResourceStrings.no_privs);
                } else if (reason == 12) {
                    msg = activity.getString(ResourceStrings.call_dropped);
                } else if (reason == 13) {
                    msg = activity.getString(ResourceStrings.crypto_error);
                } else if (reason == 10 || reason == 14) {
                    msg = activity.getString(ResourceStrings.dnd_silent);
                } else if (reason == 11) {
                    msg = activity.getString(ResourceStrings.circuit_call);
                } else if (reason == 15) {
                    msg = activity.getString(ResourceStrings.user_reject);
                } else if (reason == 16) {
                    msg = activity.getString(ResourceStrings.no_answer);
                } else if (reason == 3) {
                    msg = activity.getString(ResourceStrings.unavailable);
                } else if (reason == 4) {
                    msg = activity.getString(ResourceStrings.signed_out);
                } else if (reason == 5) {
                    msg = activity.getString(ResourceStrings.not_responding);
                } else if (reason == 17) {
                    msg = activity.getString(ResourceStrings.override);
                } else if (reason == 19) {
                    msg = activity.getString(ResourceStrings.removed_from_group);
                } else if (reason == 22) {
                    msg = activity.getString(ResourceStrings.externalNetworkUnavailable);
                } else if (reason == 23) {
                    msg = activity.getString(ResourceStrings.cerListenOnlyTitle) + "\n" + activity.getString(ResourceStrings.cerListenOnly);
                }
                Debugger.i("DH", "set call end text for reason " + reason + " to: " + msg + ", mo=" + mobileOriginated);
                // With no text, which happens for a call that was not mobile-originated and has an
                // unlisted reason, the dialog keeps what it had and the activity's reason is not
                // reset.
                if (msg != null) {
                    // Resets the activity's reason so that a later prepare starts from no reason.
                    // The static callEndReason still holds the value taken at build time.
                    activity.setCallEndReason(-1);
                    // Assumes that dialog 2 is an AuthDialog, which is what its AuthDialog.Builder
                    // produces in createDialog.
                    AuthDialog alert = (AuthDialog) dialog;
                    alert.setMessage(msg);
                    // The send-message button shows only for a mobile originated call while
                    // messaging is on and when the last call can receive messages. Otherwise it is
                    // disabled and hidden.
                    boolean message = mobileOriginated && activity.isFeatureMessagingEnabled()
                            && activity.lastCallCanRxMessages();
                    // The neutral button is disabled as well as hidden when messaging is not
                    // offered, so it cannot act while it is gone.
                    alert.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(message);
                    alert.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(message ? View.VISIBLE : View.GONE);
                    if (message) {
                        // Sets the send-message handler again on the visible button. It does the
                        // same as the handler set at build time: remove the dialog, clear
                        // ignore-tab-change, then start sending.
                        alert.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(ResourceStrings.send_message), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.removeDialog(id);
                                activity.setIgnoreTabChange(false);
                                activity.startSendMessage();
                            }
                        });
                    }
                }
                break;
            // The message joins the incoming label, the app name, the call-from label and
            // callerName with spaces. A null callerName prints as null.
            case 14:
                ((AlertDialog) dialog)
                        .setMessage(activity.getString(ResourceStrings.incoming) + " " + activity.getResources().getString(ResourceStrings.app_name)
                                + " " + activity.getString(ResourceStrings.call_from) + " " + callerName);
                break;
            case 15:
                ((AlertDialog) dialog).setMessage(activity.getString(ResourceStrings.alerting) + " " + callerName);
                break;
            // Example: with newMessageCount 3 and unopenedCount 5, the message is the new-message
            // label followed by 3, a line break, then the unopened label followed by 5.
            case 22:
                ((AlertDialog) dialog)
                        .setMessage(activity.getString(ResourceStrings.rx_new_message_new) + " " + String.valueOf(newMessageCount) + "\n"
                                + activity.getString(ResourceStrings.rx_new_message_unopened) + " " + String.valueOf(unopenedCount));
                break;
            // Group entries use the group display name and all others the contact display name.
            // The text is the block-calls prompt, the name, a period, a line break and the
            // continue prompt.
            case 25:
                ((AlertDialog) dialog).setMessage(activity.getString(ResourceStrings.confirm_block_calls) + " " +
                        ((pendingEntry instanceof GroupList.Entry) ? DisplayNames.getGroupDisplayName((GroupList.Entry) pendingEntry) :
                        DisplayNames.getDisplayName((ContactList.Entry) pendingEntry)) + ".\n" +
                        activity.getString(ResourceStrings.confirm_continue));
                break;
            // Replaces the build-time text with extraMessage, which showProvisionFailureDialog
            // fills with the error message and diagnostic info. A reused dialog 4 therefore still
            // shows the latest failure.
            case 4:
                ((AlertDialog) dialog).setMessage(extraMessage);
                break;
        }
        return;
    }
    // Dialog entry points. Handles removal of old dialogs and common dialog setup.
    public static void showProgressDialog(MainActivity activity, String title) {
        // Guards with isAlive rather than isFinishing. Raising progressShowCount makes any pending
        // timed removal skip, so this dialog stays until something removes it.
        if (activity != null && activity.isAlive()) {
            dialogTitle = title;
            progressShowCount++;
            activity.showDialog(0);
        }
    }

    /**
     * Shows progress dialog 0 and posts its removal on the activity's uiHandler after delayMs. The
     * removal happens only if no later show of 0 has raised progressShowCount.
     */
    public static void showProgressDialogTimed(final MainActivity activity, String title, long delayMs) {
        if (activity != null && activity.isAlive()) {
            dialogTitle = title;
            activity.showDialog(0);
            // Pre-increment, so this show's number is the new count that the Runnable later
            // compares against.
            final int showCount = ++progressShowCount;
            // The removal runs after delayMs only if dialog 0 hasn't been shown again since, so
            // an older timer leaves a newer progress dialog 0 alone.
            activity.uiHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (showCount == progressShowCount) {
                        activity.removeDialog(0);
                    }
                }
            }, delayMs);
        }
    }

    /**
     * Sets the listener and the title before showDialog(9), so a newly built dialog picks them up.
     * A kept instance keeps the values from its first build.
     */
    public static void showCancelableProgressDialog(MainActivity activity, String title, DialogInterface.OnCancelListener cancelListener) {
        if (activity != null && !activity.isFinishing()) {
            progressCancelListener = cancelListener;
            dialogTitle = title;
            activity.showDialog(9);
        }
    }

    /**
     * Logs the code even when the activity is finishing. extraMessage becomes the error message
     * for errorCode, followed by the activity's diagnostic info after a blank line. 4 is not
     * removed first, and updateDialogMessage copies the new text onto a kept dialog.
     */
    public static void showProvisionFailureDialog(MainActivity activity, int errorCode) {
        Debugger.i("DH", "Show provision failure dialog: code=" + errorCode);
        if (activity != null && !activity.isFinishing()) {
            extraMessage = ErrorMessages.getErrorMessage(true, errorCode) +
                    ((activity != null) ? "\n\n" + activity.getDiagnosticInfo() : "");
            activity.showDialog(4);
        }
    }

    public static void showIncomingCallDialog(MainActivity activity, String callerName) {
        if (activity != null && !activity.isFinishing()) {
            // The name is read in updateDialogMessage, so it also reaches a dialog 14 that is
            // reused rather than rebuilt.
            DialogHelper.callerName = callerName;
            activity.showDialog(14);
        }
    }

    public static void showCancelAlertDialog(MainActivity activity, String callerName) {
        Debugger.i("DH", "show cancel alert dialog");
        if (activity != null && !activity.isFinishing()) {
            // Same handoff as the incoming-call dialog: the name is read when 15 is prepared.
            DialogHelper.callerName = callerName;
            activity.showDialog(15);
        }
    }

    public static void showEmergencyCallDisabledDialog(MainActivity activity) {
        Debugger.i("DH", "showEmergencyCallDisabledDialog");
        if (activity != null && !activity.isFinishing()) {
            activity.showDialog(21);
        }
    }

    /**
     * Sets both counts, then removes 22 so that showDialog builds it fresh. An
     * IllegalArgumentException from the removal is caught, so the new dialog is still shown.
     */
    public static void showRxNewMessageDialog(MainActivity activity, int newMessages, int unopenedMessages) {
        Debugger.i("DH", "showRxNewMessageDialog: " + newMessages + ": " + unopenedMessages);
        if (activity != null && !activity.isFinishing()) {
            unopenedCount = unopenedMessages;
            newMessageCount = newMessages;
            try {
                activity.removeDialog(22);
            } catch (IllegalArgumentException ignored) {
            }
            activity.showDialog(22);
        }
    }

    /**
     * Entry and flag must be set before showDialog, because both the prepare step and the OK
     * handler read them.
     */
    public static void showBlockCallsDialog(MainActivity activity, List.Entry entry, boolean flag) {
        if (activity != null && !activity.isFinishing()) {
            pendingEntry = entry;
            pendingFlag = flag;
            activity.showDialog(25);
        }
    }

    /**
     * Stores the title, message and listeners, then removes and shows the id again, so
     * createYesNoDialog runs once more with the new values. It accepts any Activity, not only
     * MainActivity.
     */
    public static void showCustomDialog(Activity activity, int id, String title, String message,
                                        DialogInterface.OnClickListener positiveListener,
                                        DialogInterface.OnClickListener negativeListener) {
        if (activity != null && !activity.isFinishing()) {
            customTitle = title;
            customMessage = message;
            customPositiveListener = positiveListener;
            customNegativeListener = negativeListener;
            activity.removeDialog(id);
            activity.showDialog(id);
        }
    }

    /**
     * Removes 31 and shows it again, so CreateGroupDialog is built with the new entries and flag.
     */
    public static void showContactListDialog(MainActivity activity, ContactList.Entry[] entry, boolean flag) {
        if (activity != null && !activity.isFinishing()) {
            contactEntries = entry;
            memberFlag = flag;
            activity.removeDialog(31);
            activity.showDialog(31);
        }
    }

    public static void showContactInfoDialog(Activity activity, ContactList.Entry entry) {
        if (activity != null && !activity.isFinishing()) {
            contactEntry = entry;
            activity.removeDialog(32);
            activity.showDialog(32);
        }
    }

    /**
     * Removes 48 and shows it again, so the new message replaces any previous one.
     */
    public static void showMessageDialog(MainActivity activity, String message) {
        if (activity != null && !activity.isFinishing()) {
            extraMessage = message;
            activity.removeDialog(48);
            activity.showDialog(48);
        }
    }

    /**
     * Clears dialogs from one of two fixed id lists. A non-fatal clear first lets
     * removeBenignCallEndReasonDialog decide about dialog 2 and then skips 2 in the loop. A fatal
     * clear uses removeAllDialogIds, which has no 2. Example: a non-fatal clear with callEndReason
     * 12 removes dialog 2, and one with 17 leaves it.
     */
    public static void removeBenignDialogs(MainActivity activity, boolean fatal) {
        int[] ids;

        if (activity == null || activity.isFinishing()) {
            return;
        } else if (fatal) {
            ids = removeAllDialogIds;
        } else {
            ids = removeBenignDialogIds;
        }
        Debugger.i("DH", "removeBenignDialogs: " + fatal);
        if (!fatal) {
            removeBenignCallEndReasonDialog(activity, callEndReason);
        }
        int count = ids.length;
        for (int i = 0; i < count; i++) {
            int id = ids[i];
            if (fatal) {
                activity.removeDialog(id);
            } else if (id != 2) {
                activity.removeDialog(id);
            }
        }
    }

    // Only remove the call end reason dialog if the call end reason is benign.
    private static void removeBenignCallEndReasonDialog(MainActivity activity, int reason) {
        // Linear search of benignCallEndReasons that stops at the first match. 0 counts as benign,
        // while -1 or any unlisted reason leaves dialog 2 up.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        int[] ids = benignCallEndReasons;

        Debugger.i("DH", "removeBenignCallEndReasonDialog: " + reason);
        for (int id : ids) {
            if (id == reason) {
                activity.removeDialog(2);
                break;
            }
        }
    }

    /**
     * Overwrites the single shared extraMessage. The comment on the field lists the dialog ids
     * that read it.
     */
    public static void setExtraMessage(String message) {
        extraMessage = message;
    }

    /**
     * Sets the code that dialog 17 reads when it is next built.
     */
    public static void setErrorCode(int code) {
        errorCode = code;
    }

    /**
     * Reports the id from the last build, or -1 after a skipped build, a finishing prepare or an
     * unknown id.
     */
    public static int getCurrentDialogId() {
        return currentDialogId;
    }

    public static void setCurrentDialogId(int id) {
        currentDialogId = id;
    }

    /**
     * Caches what dialog 53 requests and shows. The message goes into the shared extraMessage, so
     * any later setter also changes the rationale text.
     */
    public static void setPermissionRequest(String[] aPermissions, String message, int requestCode) {
        extraMessage = message;
        DialogHelper.requestCode = requestCode;
        permissions = aPermissions;
    }

    // The entry points under the names their callers use.
    public static void showAlertDialog(Activity activity, int id, String title, String message,
                                       DialogInterface.OnClickListener positiveListener,
                                       DialogInterface.OnClickListener negativeListener) {
        showCustomDialog(activity, id, title, message, positiveListener, negativeListener);
    }

    /**
     * The three-argument form shows the cancelable progress dialog 9, while the two-argument
     * showProgressDialog shows the non-cancelable dialog 0.
     */
    public static void showProgressDialog(MainActivity activity, String title, DialogInterface.OnCancelListener cancelListener) {
        showCancelableProgressDialog(activity, title, cancelListener);
    }

    public static void showConfirmDialog(MainActivity activity, int id, String title, String message,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener) {
        showCustomDialog(activity, id, title, message, positiveListener, negativeListener);
    }

    public static void showContacts(MainActivity activity, ContactList.Entry[] entries, boolean flag) {
        showContactListDialog(activity, entries, flag);
    }

    public static void showContactDialog(MainActivity activity, ContactList.Entry entry) {
        showContactInfoDialog(activity, entry);
    }

    /**
     * Shows the block-calls confirmation 25 for the entry, the same as showGroupEntry.
     */
    public static void showContact(MainActivity activity, List.Entry entry, boolean flag) {
        showBlockCallsDialog(activity, entry, flag);
    }

    public static void showGroupEntry(MainActivity activity, List.Entry entry, boolean flag) {
        showBlockCallsDialog(activity, entry, flag);
    }

    public static void showMessage(MainActivity activity, String message) {
        showMessageDialog(activity, message);
    }

    public static void showInfo(MainActivity activity, String message) {
        showMessageDialog(activity, message);
    }

    public static void showInfoDialog(MainActivity activity, String message) {
        showMessageDialog(activity, message);
    }

    public static void showProgress(MainActivity activity, String title) {
        showProgressDialog(activity, title);
    }

    /**
     * Passing false removes dialog 0, and passing true does nothing.
     */
    public static void showProgress(MainActivity activity, boolean show) {
        if (!show && activity != null) {
            activity.removeDialog(0);
        }
    }

    public static void showRxMessageDialog(MainActivity activity, int newMessages, int unopenedMessages) {
        showRxNewMessageDialog(activity, newMessages, unopenedMessages);
    }

    public static void showEmergencyDialog(MainActivity activity) {
        showEmergencyCallDisabledDialog(activity);
    }

    /**
     * Shows the emergency-call-disabled dialog 21, the same as showEmergencyDialog.
     */
    public static void showError(MainActivity activity) {
        showEmergencyCallDisabledDialog(activity);
    }

    /**
     * Routes to the provisioning failure dialog 4 with the code's error message and diagnostic
     * info.
     */
    public static void showConfigUpdateFailure(MainActivity activity, int errorCode) {
        showProvisionFailureDialog(activity, errorCode);
    }

    /**
     * Same as removeBenignDialogs with the given fatal flag.
     */
    public static void clearOfflineState(MainActivity activity, boolean fatal) {
        removeBenignDialogs(activity, fatal);
    }

    /**
     * A call whose argument has the static type PermissionAwareActivity reaches this overload,
     * which builds from the permission set. The MainActivity overload serves the main set.
     */
    public static Dialog createDialog(PermissionAwareActivity activity, int id) {
        return createPermissionDialog(activity, id);
    }

    public static Dialog createActivityDialog(PermissionAwareActivity activity, int id) {
        return createPermissionDialog(activity, id);
    }

    public static void prepareDialog(MainActivity activity, int id, Dialog dialog) {
        updateDialogMessage(activity, id, dialog);
    }

    /**
     * Returns the current dialog id, not a Dialog, and it is whichever id was built last, not
     * necessarily the progress dialog's.
     */
    public static int getProgressDialog() {
        return getCurrentDialogId();
    }

    /**
     * Same as setPermissionRequest: caches the permissions, code and rationale text for dialog 53.
     */
    public static void cachePermissionRequest(String[] aPermissions, String message, int requestCode) {
        setPermissionRequest(aPermissions, message, requestCode);
    }

    public static void setActivity(PermissionAwareActivity activity) {
        // Stores the activity in requestActivity; the builders in this class take their activity
        // as a parameter instead.
        requestActivity = activity;
    }

    // The error the next error dialog shows, under each name its callers give it.
    public static void setFatalReason(int code) { setErrorCode(code); }
    public static void setErrorId(int code) { setErrorCode(code); }
    public static void setFailureCode(int code) { setErrorCode(code); }
    public static void setReasonCode(int code) { setErrorCode(code); }
    public static void setSupportItem(int code) { setErrorCode(code); }
    /**
     * These two String overloads set extraMessage, not errorCode, so they change the text appended
     * to the error dialogs.
     */
    public static void setErrorId(String message) { setExtraMessage(message); }
    public static void setDiagnosticInfo(String message) { setExtraMessage(message); }

    /**
     * Removes the permission rationale dialog 53 and the denied dialog 54. permissionDialogId is
     * cleared even when activity is null.
     */
    public static void removePermissionDialogs(PermissionAwareActivity activity) {
        if (activity != null) {
            activity.removeDialog(53);
            activity.removeDialog(54);
        }
        permissionDialogId = -1;
    }

    // Implements callbacks for the emergency call progress dialog. Holding one of the
    // handled keys or touching the cancel button long enough leaves emergency mode.
    private static final class EmergencyCancelListener extends ExpirableTask
            implements DialogInterface.OnKeyListener, View.OnTouchListener {
        /**
         * Activity set by case 23 of createDialog. It is null until then and replaced each time 23
         * is built, so the single shared instance always points at the latest one.
         */
        private MainActivity mainActivity;
        /**
         * Time in milliseconds of the first ACTION_DOWN of the current key hold, or 0 when no hold
         * is in progress.
         */
        private long pressStartTime = 0;

        public void setActivity(MainActivity ma) {
            mainActivity = ma;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            Debugger.i("DH", "EME onKey: , " + keyCode + ", " + event);

            if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK &&
                    keyCode != KeyEvent.KEYCODE_PAGE_UP &&
                    keyCode != KeyEvent.KEYCODE_PAGE_DOWN &&
                    keyCode != KeyEvent.KEYCODE_DPAD_UP &&
                    keyCode != KeyEvent.KEYCODE_DPAD_DOWN &&
                    keyCode != KeyEvent.KEYCODE_CAMERA &&
                    keyCode != KeyEvent.KEYCODE_ENTER &&
                    keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                // Keys outside this set return false, so the dialog handles them as usual.
                return false;
            }

            // Camera key only counts on cat phones.
            if (keyCode == KeyEvent.KEYCODE_CAMERA && !DeviceChecks.isCatPhone()) {
                return false;
            }

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (pressStartTime == 0) {
                    pressStartTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - pressStartTime > getHoldTimeout()) {
                    expired();
                    pressStartTime = 0;
                }
                // Handled keys are consumed, so the dialog does not also act on them.
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                pressStartTime = 0;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int motionAction = motionEvent.getAction();

            Debugger.i("DH", "EME onTouch: " + view + ", " + motionEvent);

            // Every guard must pass. With no activity, service or scheduler, a press only returns
            // true and nothing is scheduled.
            if (motionAction == MotionEvent.ACTION_DOWN
                    && mainActivity != null
                    && mainActivity.getService() != null
                    && mainActivity.getService().getAlarmScheduler() != null
                    && !mainActivity.getService().getAlarmScheduler().isScheduled(this)) {
                mainActivity.getService().getAlarmScheduler().schedule(this, getHoldTimeout());
                view.setPressed(true);
            } else if (motionAction == MotionEvent.ACTION_UP) {
                // The release cancels any pending expiry and clears the pressed look that the
                // press set by hand.
                cancelHold(mainActivity);
                view.setPressed(false);
            }

            // Always report as "handled".
            return true;
        }

        @Override
        public void expired() {
            Debugger.i("DH", "EME cancel emergency call: " + mainActivity);
            if (mainActivity != null) {
                mainActivity.ackEmergencyMode();
            }
        }

        public void cancelHold(MainActivity activity) {
            // Cancels only when the activity is bound and has a service and a scheduler. Otherwise
            // nothing is cancelled.
            if (activity != null && activity.isBound() && activity.getService() != null && activity.getService().getAlarmScheduler() != null) {
                activity.getService().getAlarmScheduler().cancel(this);
            }
        }

        /**
         * Hold length in milliseconds, taken from the activity, or 3000 ms before setActivity has
         * run.
         */
        private long getHoldTimeout() {
            return (mainActivity != null)
                    ? mainActivity.getEmergencyHoldCancel()
                    : 3 * 1000;
        }
    }

    /**
     * One shared instance serves as the key listener and the button touch listener of every
     * emergency dialog 23. Its press time and activity carry over from one dialog to the next.
     */
    private static final EmergencyCancelListener emergencyCancelListener = new EmergencyCancelListener();
}
