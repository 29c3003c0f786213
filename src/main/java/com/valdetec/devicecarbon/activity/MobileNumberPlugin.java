/*
 * Asks the user for a mobile number when the service connects and the account in the configuration
 * has none. Across configuration changes, save and load carry the dialog state under the keys
 * "shown" and "mobileNumber" in NonConfigurationObjects. onStop dismisses the dialog and onStart
 * shows it again while the number is still missing. Confirming the dialog normalizes the input to
 * E.164, stores it in settings and publishes the refresh and session request topics.
 */
package com.valdetec.devicecarbon.activity;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.valdetec.android.ui.NonConfigurationObjects;
import com.valdetec.devicecarbon.R;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.framework.ActivityPluginHost;
import com.valdetec.framework.Application;
import com.valdetec.framework.ApplicationAwareActivity;
import com.valdetec.framework.config.ConfigurationAware;
import com.valdetec.util.InternationalNumberUtil;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.PhoneUtil;
import com.valdetec.util.StringUtil;
import com.valdetec.util.Toaster;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays a prompt if no mobile number has been set yet.
 */
public class MobileNumberPlugin<TConfiguration extends DeviceCarbonConfiguration> extends DeviceCarbonActivityPlugin<ApplicationAwareActivity, TConfiguration> implements ConfigurationAware<NonConfigurationObjects> {
    private static final Logger LOGGER = LoggerFactory.getLogger(MobileNumberPlugin.class);
    private Application<TConfiguration> application;
    /**
     * Saved under "shown" so that load can reopen the dialog after the activity is recreated.
     */
    private boolean isPromptShown; // flag to indicate if the mobile number prompt is currently shown
    @Inject @Named("settings") KeyValueStore<String, String> settings;
    private AlertDialog mobileNumberPrompt;
    private View layout;
    /**
     * Text restored by load; prompt puts it into the input instead of showing the hint.
     */
    private String currentlyEnteredMobileNumber;

    @Override
    protected void onInit() {
    }

    @Override
    public void onServiceConnected(Service sender, Application<TConfiguration> application) {
        // Returns before storing application, so onStart and isMobileNumberSet treat the number as
        // set until a connection with a configuration arrives.
        if (application == null || application.configuration == null) {
            LOGGER.debug("Not prompting for mobile number; application or configuration not set up yet.");
            return;
        }

        this.application = application;
        if(isMobileNumberSet()) {
            isPromptShown = false; // it should already be false, but reset it just to be safe.
        } else {
            isPromptShown = true;
            prompt(getActivity());
        }
    }

    @Override
    public void save(NonConfigurationObjects object) {
        // Stored even when false; load then sees false and returns without prompting.
        object.putNonconfigurationObject("shown", isPromptShown);

        if (layout != null) {
            // pull currently typed in value from the layout, if appropriate
            EditText input = (EditText) layout.findViewById(R.id.etMobilePrompt);
            if (input!= null) {
                object.putNonconfigurationObject("mobileNumber", input.getText().toString());
            }
        }
    }

    @Override
    public void load(NonConfigurationObjects object) {
        Boolean loadedState = (Boolean) object.getNonConfigurationObject("shown");
        // Null when nothing was saved under "shown", for example on a first launch.
        if (loadedState == null || false == loadedState) {
            return; // don't display the prompt, since it wasn't shown before.
        }

        currentlyEnteredMobileNumber = (String)object.getNonConfigurationObject("mobileNumber");

        prompt(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // prompt again if the mobile number is still missing
        if (application != null && application.configuration != null && !isMobileNumberSet()) {
            prompt(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        clearPrompt();
    }

    private boolean isMobileNumberSet() {
        // With no application yet this returns true, which suppresses the prompt. When application
        // is set, its configuration was already checked for null in onServiceConnected.
        return application != null ? !StringUtil.isNullOrEmpty(application.configuration.getAccount().getMobileNumber()) : true;
    }

    private void prompt(final Context context) {
        // Dismisses any open dialog first, so that calling prompt again after invalid input
        // replaces the dialog instead of stacking a second one.
        clearPrompt();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Kept in a field so that save can read the partly typed number from it.
        layout = View.inflate(getActivity(), R.layout.mobile_number_prompt, null);
        final EditText input = (EditText) layout.findViewById(R.id.etMobilePrompt);

        final String regionCode = PhoneUtil.getRegionCode(context);
        if (StringUtil.isNullOrEmpty(currentlyEnteredMobileNumber)) {
            input.setHint(PhoneUtil.getMobileNumberPromptHintText(regionCode));
        } else {
            input.append(currentlyEnteredMobileNumber);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String mobileNumber = input.getText().toString().trim();

                // Non-empty input that is not already international is converted using the
                // device's region code. If conversion throws, the error is logged and the raw text
                // is kept for the check below.
                if (!StringUtil.isNullOrEmpty(mobileNumber) && !InternationalNumberUtil.isValidInternationalNumber(mobileNumber)) {
                    try {
                        mobileNumber = InternationalNumberUtil.getE164Number(mobileNumber, regionCode);
                    } catch (Exception ex) {
                        LOGGER.error("Couldn't format number to E.164: " + mobileNumber);
                    }
                }

                // Empty or unconvertible input fails here. A new dialog is shown, filled from
                // currentlyEnteredMobileNumber rather than from the rejected text.
                if (!InternationalNumberUtil.isValidInternationalNumber(mobileNumber)) {
                    Toaster.forceShowLong(context, "Problem detecting mobile number - Please enter in fully international format.");
                    prompt(context);
                    return;
                }
                // The number is stored before the topics are published, so the refresh and session
                // request run after it is saved.
                settings.put("mobileNumber", mobileNumber);
                isPromptShown = false;
                LOGGER.error(String.format("Set mobileNumber via prompt: %s; starting session request.", mobileNumber));

                ((ActivityPluginHost) parent).broker.publish("/activity/refresh");

                // request a session now that the mobile number is set
                ((ActivityPluginHost) parent).broker.publish("/carbon/session/request");
            }
        };

        // Not cancelable, so the back key cannot close the dialog; only the Okay button does.
        builder.setIcon(0)
                .setMessage("We need to know your mobile number to continue; please enter it below.")
                .setCancelable(false)
                .setPositiveButton("Okay", listener);

        builder.setView(layout);

        mobileNumberPrompt = builder.create();
        mobileNumberPrompt.show();
    }

    private void clearPrompt() {
        if (mobileNumberPrompt != null) {
            // Nulling the field makes a second call a no-op.
            mobileNumberPrompt.dismiss();
            mobileNumberPrompt = null;
        }
    }
}
