/*
 * Shows a dialog that collects a group name and a personal-or-member choice, then asks a
 * ListRequestDispatcher to create that group from the contacts passed in. The constructor wires
 * both buttons to onClick and sets the name field's input rules from the configured encoding.
 * onClick checks the name for emptiness and byte length before any request is sent, reporting each
 * failure with a short toast and keeping the dialog open.
 */
package com.milalia.eptt.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.service.ListRequestDispatcher;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.jcommon.language.LanguageHelper;

public class CreateGroupDialog extends Dialog implements android.view.View.OnClickListener {

    private Context context;
    private ListRequestDispatcher groupService;
    private ContactList.Entry[] selectedContacts;
    private Button submitButton;
    private Button cancelButton;
    private RadioButton personalRadio;
    private RadioButton memberRadio;
	private EditText nameField;
    private boolean initialFlag = false;
    
    private Toast toast;

    public CreateGroupDialog(Context context, ListRequestDispatcher groupService, ContactList.Entry[] selectedContacts, boolean initialFlag, Configuration config) {
        super(context);
        setContentView(AppResources.Layout.create_group);
        setTitle(AppResources.ResourceStrings.create_group);
        this.context = context;
        this.groupService = groupService;
        this.selectedContacts = selectedContacts;
        this.initialFlag = initialFlag;
        submitButton = (Button)findViewById(AppResources.Id.CreateSubmit);
        submitButton.setOnClickListener(this);
        if (DeviceChecks.needsSpecialKeyHandling()) submitButton.setTextColor(context.getResources().getColorStateList(AppResources.Colors.sswkp_button_color));
        cancelButton = (Button)findViewById(AppResources.Id.CreateCancel);
        cancelButton.setOnClickListener(this);
        if (DeviceChecks.needsSpecialKeyHandling()) cancelButton.setTextColor(context.getResources().getColorStateList(AppResources.Colors.sswkp_button_color));
        nameField = (EditText)findViewById(AppResources.Id.CreateName);
        // A 16-character cap; in the utf8 branch below, setFilters replaces this filter array.
        nameField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
        personalRadio = (RadioButton)findViewById(AppResources.Id.CreatePersonal);
        memberRadio = (RadioButton)findViewById(AppResources.Id.CreateMember);
        nameField = (EditText)findViewById(AppResources.Id.CreateName);
    	
        if (DeviceChecks.isAlpsN50OrN58A()) {
			nameField.setInputType(InputType.TYPE_CLASS_TEXT);
        } 
       	
        // A null config, or any encoding other than utf8 (case ignored), gives a numeric key
        // listener. Only utf8 gets the byte-based Utf8LengthFilter and the user-name filter, which
        // then replace the 16-character LengthFilter set above.
        String encoding = config != null ? config.encoding : null;
        if (!"utf8".equalsIgnoreCase(encoding)) {
        	nameField.setKeyListener(UserHelper.NUMERIC_KEY_LISTENER);
        } else {
        	nameField.setFilters(new InputFilter[] { new Utf8LengthFilter(LanguageHelper.getGroupLenMax()), UserHelper.USER_NAME_FILTER });
        }        
    }

    @Override
    public void onClick(View v) {
        boolean ok = false;
        int clicked = v.getId();
        if (clicked == AppResources.Id.CreateSubmit) {
            ok = true;
        } else if (clicked == AppResources.Id.CreateCancel) {
        	ok = false;
        } else {
            throw new RuntimeException("Unknow button ID");
        }

        if (!ok) {
            this.dismiss();
        } else {
                String name = nameField.getText().toString();
                // Only the exact empty string is rejected here; a name made of spaces passes on to
                // the byte check.
                if (!name.equals("")) {
                	
                	// Length is counted in bytes of the platform default charset, which is UTF-8
                	// on Android, so the 4-character name Café counts 5 bytes. A name over
                	// getGroupNameByteMaxLimit keeps the dialog open with a toast.
                	int nameInBytes = name.getBytes().length;

                	if (nameInBytes>LanguageHelper.getGroupNameByteMaxLimit()){
    					toast = Toast.makeText(context, AppResources.ResourceStrings.group_name_too_long, Toast.LENGTH_SHORT);
    					toast.show();
    					return;	
    				}
                	if (groupService != null) {
                		ListViewHelper.debugMode = true;
                        // If neither radio button is checked, no request is sent, yet the dialog
                        // is still dismissed below.
                        if (personalRadio.isChecked()) 
                            groupService.createPersonalGroup(name,  selectedContacts);
                        else if (memberRadio.isChecked()) 
                            groupService.createMemberGroup(name,  selectedContacts);
                        this.dismiss();
                	} else {
                		// Without a dispatcher the dialog stays open, so the user can press submit
                		// again.
                		toast = Toast.makeText(context, AppResources.ResourceStrings.remedyTryAgainOrContactSupport, Toast.LENGTH_SHORT);
                		toast.show();
                	}
                } else {
                	toast = Toast.makeText(context, AppResources.ResourceStrings.fail_create_group_no_name, Toast.LENGTH_SHORT);
                	toast.show();
                }
        }
    }
}
