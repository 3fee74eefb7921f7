/*
 * Shows the stored pin code and toggles between viewing and editing with one image button whose
 * tag holds the current state. Saving sends a changed, non-empty code to the neighbourhood service
 * through IssueHelpers while a progress bar runs. When the callback reports success, preferences
 * are updated, result code 12 is set and the screen closes.
 */
package com.talvotra.fixi.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.customviews.ButteryProgressBar;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.IssueHelpers;
import com.talvotra.fixi.helpers.PreferenceHelper;

/**
 * Change the PIN Code for the currently logged in user. Inform the server about
 * the new PIN.
 */
public class ActivityPinCodeDetails extends BaseActivity implements
        View.OnClickListener {

    /**
     * State values stored as the edit button's tag; onClick reads the tag to decide whether a tap
     * starts editing or saves.
     */
    private final int STATE_PIN_EDIT = 1;
    private final int STATE_PIN_SAVE = 2;
    private EditText edtPinCode = null;
    private ImageView imgEditPin = null;
    /**
     * Code loaded from the "pincode" preference in bindData; isPinCodeChanged compares new input
     * against it.
     */
    private String mPinCode = null;
    private ButteryProgressBar viewProgress;

    private void init() {
        edtPinCode = (EditText) findViewById(R.id.edtPinCode);
        imgEditPin = (ImageView) findViewById(R.id.imgEditPinCode);
        viewProgress = (ButteryProgressBar) findViewById(R.id.viewProgress);

    }

    /**
     * Fills the field from preferences and puts the button in its edit state, so the first tap
     * enables editing.
     */
    private void bindData() {
        mPinCode = PreferenceHelper.getString("pincode");
        edtPinCode.setText(mPinCode);
        setPinEditButtonState(STATE_PIN_EDIT);
    }

    private void initListeners() {
        imgEditPin.setOnClickListener(this);
    }

    /**
     * Tag and icon are set together so the stored state matches the icon; any other value sets
     * only the tag.
     */
    private void setPinEditButtonState(int state) {
        imgEditPin.setTag(state);
        if (state == STATE_PIN_EDIT) {
            imgEditPin.setImageResource(R.drawable.ic_action_edit);
        } else if (state == STATE_PIN_SAVE) {
            imgEditPin.setImageResource(R.drawable.ic_action_done);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pincode_details);
        init();
        initListeners();
        bindData();
        initializeActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels pending crouton messages so none stay on screen after the user leaves.
        CroutonUtils.cancelAllCrouton();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.imgEditPinCode: {
                // The tag holds the int from setPinEditButtonState; String.valueOf and parseInt
                // turn it back into an int for the comparison.
                if (Integer.parseInt(String.valueOf(imgEditPin.getTag())) == STATE_PIN_EDIT) {
                    setPinEditButtonState(STATE_PIN_SAVE);
                    edtPinCode.setEnabled(true);
                } else if (Integer.parseInt(String
                        .valueOf(imgEditPin.getTag())) == STATE_PIN_SAVE) {
                    // The field returns to read-only before validation, so empty input shows a
                    // message and an unchanged code does nothing more.
                    setPinEditButtonState(STATE_PIN_EDIT);
                    edtPinCode.setEnabled(false);
                    String newPinCode = edtPinCode.getText().toString();
                    if (TextUtils.isEmpty(newPinCode)) {
                        CroutonUtils
                                .showCroutonMessage(this,
                                        getString(R.string.Pincode_cannot_be_empty),
                                        0);
                    } else if (isPinCodeChanged(newPinCode)) {
                        // The progress bar is started here and handed to the service call together
                        // with the callback below.
                        viewProgress.setVisibility(View.VISIBLE);
                        viewProgress.start();
                        IssueHelpers
                                .getSingleTon()
                                .callSetNeighbourhoodService(
                                        this,
                                        viewProgress,
                                        ((FixiApplication) FixiApplication
                                                .getFixiApplicationContext())
                                                .getAuthService(),
                                        newPinCode, callBack);
                    }
                }
            }
            break;
        }
    }

    /**
     * A non-empty new code counts as changed when nothing was stored, or when it differs from
     * mPinCode ignoring case, so "ab12" against "AB12" is unchanged. Empty input is never a
     * change.
     */
    private boolean isPinCodeChanged(String newPinCode) {
        boolean isPinChanged = false;
        if (TextUtils.isEmpty(mPinCode)) {
            if (!TextUtils.isEmpty(newPinCode))
                isPinChanged = true;
        } else {
            if (!TextUtils.isEmpty(newPinCode)
                    && !(mPinCode.equalsIgnoreCase(newPinCode)))
                isPinChanged = true;
        }
        return isPinChanged;
    }

    /**
     * Writes the code under "pincode" and sets the PREFERENCE_IS_PINCODE_CHANGED flag.
     */
    private void savePinCode(String pinCode) {
        PreferenceHelper.putString("pincode", pinCode);
        PreferenceHelper.putBoolean(
                "PREFERENCE_IS_PINCODE_CHANGED", true);
    }

    /**
     * Only a true flag acts; on false the screen stays open with the button back in edit state. On
     * success it saves the value currently under "pincode", sets result 12 and finishes.
     */
    private IssueHelpers.INeighboorChangeCallback callBack = new IssueHelpers.INeighboorChangeCallback() {
        @Override
        public void callBackNeghboorChange(boolean flag) {
            if (flag) {
                savePinCode(PreferenceHelper.getString("pincode"));
                setResult();
                finish();
            }
        }
    };

    private void setResult() {
        setResult(12);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = false;
        switch (item.getItemId()) {
            // The up button behaves like back.
            case android.R.id.home:
                onBackPressed();
                value = true;
                break;
            default:
                value = super.onOptionsItemSelected(item);
                break;
        }
        return value;
    }

}
