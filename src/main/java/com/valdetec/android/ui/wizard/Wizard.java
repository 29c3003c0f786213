package com.valdetec.android.ui.wizard;

import android.app.Activity;
import android.content.Context;

import com.valdetec.util.SharedPreferencesManager;

import java.util.HashMap;

/**
 * A wizard is a map from stage number to page, and setup() resumes by looking the persisted stage
 * up in this map.
 */
public abstract class Wizard extends HashMap<Integer, WizardPage> implements IWizardCommandCallback {

    private static final String WIZARD_STAGE = "WIZARD_STAGE";

    private static final int WIZARD_FINISHED = 354351361;
    protected Activity activity;
    private WizardPage current;
    private IWizardListener wizardListener;

    public Wizard(Activity activity) {

        this.activity = activity;
    }

    protected abstract WizardPage getDefault();

    protected void setup() {

        int stage = SharedPreferencesManager.getInstance(activity).getInt(WIZARD_STAGE);

        // When the stored stage is WIZARD_FINISHED, current stays null.
        if (stage != WIZARD_FINISHED) {
            if (this.containsKey(stage)) {
                WizardPage page = this.get(stage);
                setCurrent(page);
            } else {
                WizardPage page = getDefault();
                setCurrent(page);
            }
        }
    }

    public WizardPage getCurrent() {
        // Set up on first use rather than in the constructor, which runs before a subclass puts
        // its pages into the map.
        if (current == null) {
            setup();
        }
        return current;
    }

    public void setCurrent(WizardPage page) {
        this.current = page;
        // Persisting the page's stage lets the next construction resume at this page. page must
        // not be null.
        SharedPreferencesManager.getInstance(activity).putInt(WIZARD_STAGE, page.getStage());
    }

    public void finishWizard() {
        current = null;
        // Stores the sentinel that isWizardCompleted checks.
        SharedPreferencesManager.getInstance(activity).putInt(WIZARD_STAGE, WIZARD_FINISHED);

        resetWizardPages();

        if (wizardListener != null) {
            wizardListener.onFinish();
        }
    }

    /**
     * Resets only the current page and leaves the stored stage, so the next Wizard resumes at that
     * page.
     */
    public void exitWizard() {
        if (getCurrent() != null) {
            getCurrent().reset();
        }

        if (wizardListener != null) {
            wizardListener.onExit();
        }
    }

    public void onDestroy() {
        if (getCurrent() != null) {
            getCurrent().onDestroy();
        }
    }

    public static boolean isWizardCompleted(Context context) {
        return SharedPreferencesManager.getInstance(context).getInt(WIZARD_STAGE) == WIZARD_FINISHED;
    }

    /**
     * Resets every page of the wizard. This is a cleanup event.
     */
    private void resetWizardPages() {
        if (!values().isEmpty()) {
            for (WizardPage page : values()) {
                page.reset();
            }
        }
    }

    public void setWizardListener(IWizardListener wizardListener) {
        this.wizardListener = wizardListener;
    }

    public interface IWizardListener {
        /**
         * Called when the wizard has been completed successfully.
         */
        void onFinish();

        /**
         * Called when the wizard is exited before it has finished.
         */
        void onExit();
    }

    /**
     * Reset the wizard /start from the beginning
     * <p/>
     * This will NOT call finish or exit wizard it is up to the consumer to determine
     * if this wizard has completed
     */
    public void resetWizard() {
        // -1 is stored rather than the key being removed. Unless a page is mapped under -1,
        // setup() then falls back to getDefault().
        SharedPreferencesManager.getInstance(activity).putInt(WIZARD_STAGE, -1);
        resetWizardPages();
    }

    public static void resetWizard(Context context) {
        // Forget the stored stage so the wizard starts over.
        SharedPreferencesManager.getInstance(context).remove(WIZARD_STAGE);
    }
}
