/*
 * Shows one GoastSnapshotError, taken from AppState, as summary and description text, a two-layer
 * sensor area graph and a two-row contents list. onCreate wires everything and stores sensAreaView
 * and footerLayout, which the listeners and the menu handler use later. When the snapshot has an
 * error, a spot spinner feeds each selected spot's values into the graph. A help mode, toggled
 * from the options menu and held in helpEnabled, turns taps on the graph and on list rows into
 * help messages and recolors the footer.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.core.model.GoastSnapshotError;
import com.britevio.nabco.netsystem.handyterminal.core.model.LevelMap;
import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.LabelSet;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.view.DeviceSpinnerAdapter;
import com.britevio.nabco.netsystem.handyterminal.view.SP_2LayerSensAreaView;
import com.britevio.nabco.netsystem.handyterminal.view.TwoColumnAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Window for the goast open error snapshot.
 */
public class SP_ActvSnapShotGoast extends BaseActivity {

    /**
     * Assigned in onCreate and read by the spinner listener, which pushes the selected spot's
     * bands into it.
     */
    private SP_2LayerSensAreaView sensAreaView = null;

    /**
     * Starts off, so taps on the graph and on list rows do nothing until the help menu item is
     * chosen.
     */
    private boolean helpEnabled = false;

    /**
     * Create Activity window for open error snapshot.
     *
     * @param savedInstanceState of Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sp_actv_snapshot_goast);

        ActionBar maActionBar = getActionBar();
        if (maActionBar != null) {
            maActionBar.setTitle(getString(R.string.snapshot_title_snapShotGoast));
        }

        // The object stored in AppState must be a GoastSnapshotError, or the cast throws
        // ClassCastException. It must also be non-null, since it is dereferenced just below.
        GoastSnapshotError errorItem
                = (GoastSnapshotError) AppState.getInstance().getCallback();
        // The selected port is passed to describe(), so the value text depends on the port chosen
        // before this screen opened.
        int eleval = AppState.getInstance().getSelectedPort();

        // error description
        Toaster.setText((TextView) findViewById(R.id.tvSsGoastOpenErrTime),
                errorItem.formatSummary(getApplicationContext()));
        Toaster.setText((TextView) findViewById(R.id.tvSsGoastOpenErrValue),
                errorItem.describe(getApplicationContext(), eleval));

        // 2-layer sensor area graph
        sensAreaView = (SP_2LayerSensAreaView) findViewById(R.id.sp2layerSensAreaGoast);
        // The listener only acts while helpEnabled is true, so a graph tap is ignored outside help
        // mode.
        sensAreaView.setOnClickListener(helpClickListener);
        sensAreaView.setCells(errorItem.getDetailFlags());
        sensAreaView.setShowLabels(true);
        // if sensor area graph exists
        if (errorItem.hasError()) {
            // sensor id number
            TextView tvSensorId = (TextView) findViewById(R.id.tvSensIdGoast);
            // Locale.US keeps the digits ASCII. The code is zero-padded to two places, so 7
            // becomes "ID:07" while 123 stays "ID:123".
            Toaster.setText(tvSensorId,
                    String.format(Locale.US, "ID:%02d", errorItem.getErrorCode()));
            // set spinner
            Spinner spnSpotSpinner = (Spinner) findViewById(R.id.ssGoastSpotSpinner);
            DeviceSpinnerAdapter adapter
                    = new DeviceSpinnerAdapter(this, errorItem.getSpotItems());
            adapter.setDropDownViewResource(R.layout.row_simple_spinner_dropdown_item);
            spnSpotSpinner.setAdapter(adapter);
            // Android also reports the spinner's initial selection, so the first spot's bands
            // reach the graph without a tap.
            spnSpotSpinner.setOnItemSelectedListener(spotSelectedListener);
        } else {
            // Without an error, the ID text is cleared, the graph is hidden and no spinner adapter
            // is set, so spotSelectedListener never fires.
            Toaster.setText((TextView) findViewById(R.id.tvSensIdGoast), "");
            sensAreaView.hide();

            // none snapshot data
            Toaster.showToast(this.getApplicationContext(),
                    getString(R.string.snapshot_none_snesor_data), true);
        }

        // The contents list is filled in both branches, so the two rows appear even when there is
        // no sensor data.
        populateContents(errorItem);
        // Looked up last, so the menu handler's null check guards against a help toggle that
        // arrives before onCreate reaches this point.
        footerLayout = (LinearLayout) findViewById(R.id.ll_footer_exp);
    }

    /**
     * Builds exactly two rows, each with a title, a value rendered by DisplayText from one flag
     * set, and a help text stored as the row's label for contentClickListener.
     */
    private void populateContents(GoastSnapshotError errorItem) {
        ArrayList<LabelSet> items = new ArrayList<LabelSet>();
        LabelSet item;
        item = new LabelSet(getString(R.string.snapshot_goastErr_DetDuringRec),
                DisplayText.buttonNames(getApplicationContext(),
                        errorItem.getFlagsFirst()));
        // The help text goes into the label rather than the displayed columns, and is read back
        // only when a row is tapped in help mode.
        item.setLabel(getString(R.string.snapshot_goastErr_help_DetDuringRec));
        items.add(item);
        item = new LabelSet(getString(R.string.snapshot_goastErr_DetMacDuringRec),
                DisplayText.idList(getApplicationContext(),
                        errorItem.getFlagsSecond()));
        item.setLabel(getString(R.string.snapshot_goastErr_help_DetMacDuringRec));
        items.add(item);

        ListView lvContents = (ListView) findViewById(R.id.lv_goastOpenContents);
        TwoColumnAdapter adapter = new TwoColumnAdapter(getApplicationContext(),
                R.layout.sp_row_item_snapshot_contents2, items);
        lvContents.setAdapter(adapter);
        lvContents.setOnItemClickListener(contentClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();

        // Records this screen as current each time it comes to the foreground, including on return
        // from another screen.
        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_SP_GOAST);
    }

    private LinearLayout footerLayout = null;

    private View.OnClickListener helpClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (helpEnabled) {
                showTestMessage(null,
                        getString(R.string.snapshot_title_snapShotGoast),
                        getString(R.string.snapshot_goastErr_help_sensorArea));
            }
        }
    };

    
    /**
     * Listener of the spot spinner; shows the selected spot's values in the sensor area.
     */
    private AdapterView.OnItemSelectedListener spotSelectedListener
            = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            DeviceSpinnerAdapter adapter = (DeviceSpinnerAdapter) parent.getAdapter();
            LevelMap item = (LevelMap) adapter.getItem(position);
            // Bands are drawn even when every value is zero. The toast below only tells the user
            // that this spot holds no data.
            sensAreaView.setBands(item.getValues());
            if (!item.hasNonZero()) {
                Toaster.showToast(getApplicationContext(),
                        getString(R.string.snapshot_spot24_nonData), false);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Nop.
        }
    };

    /**
     * Shows the help of the tapped content row while help mode is on.
     */
    private AdapterView.OnItemClickListener contentClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
            // Outside help mode a row tap is ignored. In help mode the row's first value becomes
            // the message title and its stored help text the body.
            if (helpEnabled) {
                // show item help
                LabelSet item =
                        (LabelSet) parent.getAdapter().getItem(position);
                showTestMessage(null,
                                item.getValueAt(0),
                                item.getLabel());
            }
        }
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.snapshotlist_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only menu_help counts as handled. Any other item returns false so the framework or
        // superclass can process it.
        boolean consumed = true;
        HtLogger.logMethod();

        switch (item.getItemId()) {
            case R.id.menu_help:
                // Activityに依存するのでここで処理
                helpEnabled = !helpEnabled;
                // The flag is toggled even if footerLayout is still null, but the intro message
                // and the footer color change happen only once it exists.
                if (footerLayout != null) {
                    if (helpEnabled) {
                        // set help title
                        showTestMessage(null, getString(R.string.snapshot_title_snapShotGoast),
                                getString(R.string.snapshot_help_goast));
                        // Green marks help mode as on, and the default color restores the normal
                        // state when it is toggled off.
                        footerLayout.setBackgroundColor(getResources().getColor(R.color.green));
                    } else {
                        footerLayout.setBackgroundColor(getResources().getColor(R.color.nabco_color));
                    }
                }
                break;

            default: // not handled here
                consumed = false;
                break;
        }
        return consumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        HtLogger.logMethod();

        MenuItem cmenu;
        cmenu = menu.findItem(R.id.menu_help);
        if (cmenu != null) {
            // Keeps the menu item's check mark in line with helpEnabled each time the menu is
            // shown.
            cmenu.setChecked(helpEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDevelopModeEnabled() {};
    /**
     * Back leaves this screen through scheduleFinish instead of any other handling.
     */
    @Override
    protected void onBackRequested() {scheduleFinish();};
    @Override
    protected void refreshScreen(){};

}
