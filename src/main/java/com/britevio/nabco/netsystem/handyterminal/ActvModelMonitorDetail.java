/*
 * Shows a live detail view of the unit held as menu state in AppState. onCreate wires the
 * tap-to-explain labels, sets the title and calls fillFloatingArea, which inflates the layout for
 * the unit's category and creates the grid models and AreaViews kept in fields. onResume registers
 * deviceListener with MessageDispatcher and redraws every panel; after that each callback checks
 * whether its indices match the unit and, if so, calls the refresh method for its panel. Every
 * refresh method re-reads the menu state from AppState and looks its views up by id, so the
 * category layout must be in place before the refresh methods run.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.CellDisplay;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.CellGrid;
import com.britevio.nabco.netsystem.handyterminal.settings.GridFactory;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.comm.ViewListener;
import com.britevio.nabco.netsystem.handyterminal.view.AreaView;

import java.util.Locale;

// Detailed monitor screen for the currently selected unit
public class ActvModelMonitorDetail extends BaseActivity {

  /**
   * Grid behind areaView; set by the category builders in fillFloatingArea. It is never reset, so
   * a rebuild that creates no grid keeps the previous one.
   */
  private CellGrid areaModel = null;
  private AreaView areaView = null;
  /**
   * Second grid, created only for category 70, where areaModel holds the sensor grid instead.
   */
  private CellGrid nswModel = null;
  private AreaView nswView = null;
  // Peak values shown next to the live voltage and current
  private int maxVolt = 0;
  /**
   * Running maxima. They only grow, start at 0 and last as long as this activity instance.
   */
  private double maxCurr = 0.0;
  // Sensor id picked in the spinner, -1 when none
  private int selectedSensorId = -1;
  // Height of the floating area as first laid out, restored before each rebuild
  private int floatingAreaHeight = 0;
  /**
   * Set on the first fillFloatingArea call so that later calls restore the saved height instead of
   * saving it again.
   */
  private boolean floatingAreaHeightSaved = false;

  /**
   * Receives device updates from MessageDispatcher once onResume registers it. Most callbacks act
   * only when the first index equals the unit's extra counter and the second equals its part
   * count, so updates for other units are ignored.
   */
  private ViewListener deviceListener = new ViewListener() {
    @Override
    public void onZoom(int pDacIdx, int pMacIdx) {
      HtLogger.logMethod();
      HtLogger.logData("onOpte mac = " + pDacIdx + ": mac = " + pMacIdx);
      UnitInfo item = AppState.getInstance().getMenuState();
      // Both indices must match the current unit, otherwise the state panel is not touched.
      if (pDacIdx == item.getExtraCounter() && pMacIdx == item.getPartCount()) {
        updateDeviceState();
      }
    }

    @Override
    public void onSetMode(int pDacIdx, int pMacIdx) {
      HtLogger.logMethod();
      HtLogger.logData("onOpte mac = " + pDacIdx + ": mac = " + pMacIdx);
      UnitInfo item = AppState.getInstance().getMenuState();
      // The safety panels depend only on the first index. The per-category flags also require the
      // part count to match.
      if (pDacIdx == item.getExtraCounter()) {
        updateSafeResults();
        updateSafeTips();

        if (pMacIdx == item.getPartCount()) {
          updateByType();
        }
      }
    }

    @Override
    public void onAdjust(int pDacIdx, int pMacIdx) {
      HtLogger.logMethod();
      HtLogger.logData("onSensInfoUpdate dac = " + pDacIdx + ": mac = " + pMacIdx);
      UnitInfo item = AppState.getInstance().getMenuState();
      // Unlike the other callbacks, this one applies no index filter. Special types refresh the
      // raw-byte grid of their category (70 or 22), and other types refresh the flag grid.
      if (item.isTypeSpecial()) {
        switch (item.getCategory()) {
          case 70:
            updateSensorArea();
            break;
          case 22:
            updateArea();
            break;
          default:
            break;
        }
      } else {
        updateAreaFlags();
      }
    }

    @Override
    public void onRotate(int pDacIdx, int pMacIdx) {
      UnitInfo item = AppState.getInstance().getMenuState();
      if (pDacIdx == item.getExtraCounter() && pMacIdx == item.getPartCount()) {
        updateSafeTips();
      }
    }

    @Override
    public void onMove(int pDacIdx, int pMacIdx) {
      HtLogger.logMethod();
      HtLogger.logData("onSensInfoUpdateForVDA10 dac = " + pDacIdx + ": mac = " + pMacIdx);
      UnitInfo item = AppState.getInstance().getMenuState();
      // The second index is matched against the sensor picked in the spinner, not the part count.
      // When the spinner text did not parse, selectedSensorId is -1, so only an event carrying -1
      // matches.
      if (pDacIdx == item.getExtraCounter() && pMacIdx == selectedSensorId) {
        if (item.getCategory() == 70) {
          // For category 70 the grid is reloaded from the device unless the unit's history already
          // holds this sensor id. An empty history therefore always reloads. Other categories
          // always reload.
          if (item.getHistory().size() == 0) {
            loadAreaFromDevice(pDacIdx, pMacIdx);
          } else if (item.getHistory().contains(pMacIdx)) {
            // Already known sensor: keep showing the cached area
            areaView.setSnapshotMode(true);
            areaView.invalidate();
          } else {
            loadAreaFromDevice(pDacIdx, pMacIdx);
          }
        } else {
          loadAreaFromDevice(pDacIdx, pMacIdx);
        }
      }
    }

    @Override
    public void onSelect(int pDacIdx, int pMacIdx) {
      HtLogger.logMethod();
      HtLogger.logData("onErrInfoUpdate dac = " + pDacIdx + ": mac = " + pMacIdx);
      UnitInfo item = AppState.getInstance().getMenuState();
      if (pDacIdx == item.getExtraCounter() && pMacIdx == item.getPartCount()) {
        updateErrorLabels();
      }
    }

    @Override
    public void onScroll(int pDacIdx, int pMacIdx) {
      HtLogger.logMethod();
      HtLogger.logData("onInputInfoUpdate mac = " + pDacIdx + ": mac = " + pMacIdx);
      UnitInfo item = AppState.getInstance().getMenuState();
      if (pDacIdx == item.getExtraCounter() && pMacIdx == item.getPartCount()) {
        updateInputLabels();
      }
    }

    @Override
    public void onResize(int mac, int dac) {
      HtLogger.logMethod();
      HtLogger.logData("onDoorInfoUpdate mac = " + mac + ": mac = " + dac);
      UnitInfo item = AppState.getInstance().getMenuState();
      // The first argument is compared with the extra counter and the second with the part count,
      // as in the other callbacks.
      if (mac == item.getExtraCounter() && dac == item.getPartCount()) {
        updateVoltageCurrent2();
      }
    }

    // These overloads are part of ViewListener but this screen has nothing to do for them.
    @Override
    public void onSelect() {
    }

    @Override
    public void onMove() {
    }

    @Override
    public void onAdjust() {
    }

    @Override
    public void onSetMode() {
    }

    @Override
    public void onAdjust(int index) {
    }

    @Override
    public void onSelect(int index) {
    }

    @Override
    public void onSetMode(int index) {
    }
  };

  /**
   * Stores the spinner's sensor id and puts areaView back into snapshot mode until a matching
   * onMove loads fresh data for that sensor.
   */
  private AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // The adapter holds strings from the sensor id array, so the item is parsed as an int. For
      // example "3" gives selectedSensorId 3.
      String item = (String) parent.getAdapter().getItem(position);
      try {
        selectedSensorId = Integer.parseInt(item);
        // areaView exists whenever this listener is attached, because both builders that attach it
        // also create areaView.
        areaView.setSnapshotMode(true);
        areaView.invalidate();
      } catch (NumberFormatException nfe) {
        selectedSensorId = -1;
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
  };

  private void updateErrorLabels() {
    UnitInfo item = AppState.getInstance().getMenuState();
    // The first four error labels use orange (255,165,0) and the last four use red. White is
    // passed to Toaster.setColor as the other colour.
    int errColor = Color.rgb(255, 165, 0);
    setViewColor(R.id.value_btn_err1, item.isFeature16(), errColor);
    setViewColor(R.id.value_btn_err2, item.isFeature17(), errColor);
    setViewColor(R.id.value_btn_err3, item.isFeature18(), errColor);
    setViewColor(R.id.value_btn_err4, item.isFeature19(), errColor);
    errColor = Color.RED;
    setViewColor(R.id.value_btn_err5, item.isFeature20(), errColor);
    setViewColor(R.id.value_btn_err6, item.isFeature21(), errColor);
    setViewColor(R.id.value_btn_err7, item.isFeature22(), errColor);
    setViewColor(R.id.value_btn_err8, item.isFeature23(), errColor);
  }

  private void updateInputLabels() {
    HtLogger.logMethod();
    UnitInfo item = AppState.getInstance().getMenuState();
    setTextFlag(R.id.value_btn_fix1, item.isFeature24());
    setTextFlag(R.id.value_btn_fix2, item.isFeature25());
    setTextFlag(R.id.value_btn_fix3, item.isFeature26());
    setTextFlag(R.id.value_btn_fix4, item.isFeature27());
    setTextFlag(R.id.value_btn_fix5, item.isFeature28());
    setTextFlag(R.id.value_btn_fix6, item.isFeature29());
    setTextFlag(R.id.value_btn_fix7, item.isFeature30());
    setTextFlag(R.id.value_btn_fix8, item.isFeature31());
    setTextFlag(R.id.value_btn_float1, item.isFeature32());
    setTextFlag(R.id.value_btn_float2, item.isFeature33());
    setTextFlag(R.id.value_btn_float3, item.isFeature34());
    setTextFlag(R.id.value_btn_float4, item.isFeature35());
    setTextFlag(R.id.value_btn_float5, item.isFeature36());
    setTextFlag(R.id.value_btn_float6, item.isFeature37());
    setTextFlag(R.id.value_btn_float7, item.isFeature38());
    setTextFlag(R.id.value_btn_float8, item.isFeature39());

    // The second label row reuses the port features in a different order. ntrs9 is lit when either
    // feature 31 or 39 is set, so one label covers two inputs.
    setTextFlag(R.id.value_btn_ntrs3, item.isFeature32());
    setTextFlag(R.id.value_btn_ntrs4, item.isFeature33());
    setTextFlag(R.id.value_btn_ntrs5, item.isFeature34());
    setTextFlag(R.id.value_btn_ntrs6, item.isFeature35());
    setTextFlag(R.id.value_btn_ntrs8, item.isFeature30());
    setTextFlag(R.id.value_btn_ntrs9, (item.isFeature31() || item.isFeature39()));
    setTextFlag(R.id.value_btn_ntrs10, item.isFeature38());
    setTextFlag(R.id.value_btn_ntrs11, item.isFeature36());
    setTextFlag(R.id.value_btn_ntrs12, item.isFeature37());
  }

  private void updateDeviceState() {
    UnitInfo item = AppState.getInstance().getMenuState();
    // Only categories 30 and 40 to 43 have a state panel. Any other category leaves the screen
    // unchanged.
    switch (item.getCategory()) {
      case 30:
        setTextById(R.id.value_state, DisplayText.lockStateText(getApplicationContext(), item.getKindF()));
        setTextFlag(R.id.value_state_limit, item.isFeature88());
        setTextFlag(R.id.value_lock_err_unlock, item.isFeature86());
        setTextFlag(R.id.value_lock_err_lock, item.isFeature87());
        setTextFlag(R.id.value_limit, item.isFeature85());
        setTextFlag(R.id.value_close_limit, item.isFeature84());
        break;
      case 40:
        // value_state_dev is written only when port 2 is selected. The remaining category 40
        // fields all derive from getShortA, except the rest text, which uses getByteA.
        if (AppState.getInstance().getSelectedPort() == 2) {
          setTextValue(R.id.value_state_dev, item.getShortA());
        }
        setTextById(R.id.value_state_hdc, DisplayText.hdcStateText(getApplicationContext(), item.getShortA()));
        setTextById(R.id.value_attend, DisplayText.attendText(getApplicationContext(), item.getShortA()));
        setTextById(R.id.value_rest, DisplayText.restText(getApplicationContext(), item.getByteA()));
        setTextById(R.id.value_rest_long, DisplayText.longtimeText(getApplicationContext(), item.getShortA()));
        setTextFlag(R.id.value_hdcemer, item.isFeature89());
        break;
      case 41:
        setTextById(R.id.hdc10BtnState, DisplayText.hdc10StateName(getApplicationContext(), item.getShortB()));
        setTextFlag(R.id.hdc10BtnInput1, item.isFeature97());
        setTextFlag(R.id.hdc10BtnInput2, item.isFeature96());
        setTextFlag(R.id.hdc10BtnInput3, item.isFeature90());
        setTextFlag(R.id.hdc10BtnInput4, item.isFeature92());
        setTextFlag(R.id.hdc10BtnInput5, item.isFeature91());
        setTextFlag(R.id.hdc10BtnInput6, item.isFeature95());
        setTextFlag(R.id.hdc10BtnInput7, item.isFeature94());
        setTextFlag(R.id.hdc10BtnInput8, item.isFeature93());
        setTextFlag(R.id.hdc10BtnInput9, item.isFeature98());
        setTextFlag(R.id.hdc10BtnOutput1, item.isFeature110());
        setTextFlag(R.id.hdc10BtnOutput2, item.isFeature109());
        setTextFlag(R.id.hdc10BtnOutput3, item.isFeature108());
        setTextFlag(R.id.hdc10BtnOutput4, item.isFeature103());
        setTextFlag(R.id.hdc10BtnOutput5, item.isFeature107());
        setTextFlag(R.id.hdc10BtnOutput6, item.isFeature106());
        setTextFlag(R.id.hdc10BtnOutput7, item.isFeature105());
        setTextFlag(R.id.hdc10BtnOutput8, item.isFeature102());
        setTextFlag(R.id.hdc10BtnOutput9, item.isFeature104());
        setTextFlag(R.id.hdc10BtnOutput10, item.isFeature100());
        setTextFlag(R.id.hdc10BtnOutput11, item.isFeature99());
        setTextFlag(R.id.hdc10BtnOutput12, item.isFeature101());
        setTextValue(R.id.hdc10BtnEvent, item.getShortC());
        setTextValue(R.id.hdc10BtnVoice1, item.getShortD());
        setTextValue(R.id.hdc10BtnVoice2, item.getShortE());
        break;
      case 42:
        // Categories 42 and 43 share the hdsa5 layout. 42 fills every input and output, while 43
        // greys out the ones that unit lacks.
        setTextById(R.id.hdsa5BtnState, DisplayText.hdsa5StateName(getApplicationContext(), item.getShortB()));
        setTextFlag(R.id.hdsa5BtnInput1, item.isFeature97());
        setTextFlag(R.id.hdsa5BtnInput2, item.isFeature96());
        setTextFlag(R.id.hdsa5BtnInput3, item.isFeature90());
        setTextFlag(R.id.hdsa5BtnInput4, item.isFeature92());
        setTextFlag(R.id.hdsa5BtnInput5, item.isFeature91());
        setTextFlag(R.id.hdsa5BtnInput6, item.isFeature95());
        setTextFlag(R.id.hdsa5BtnInput7, item.isFeature94());
        setTextFlag(R.id.hdsa5BtnInput8, item.isFeature93());
        setTextFlag(R.id.hdsa5BtnInput9, item.isFeature98());
        setTextFlag(R.id.hdsa5BtnOutput1, item.isFeature110());
        setTextFlag(R.id.hdsa5BtnOutput2, item.isFeature109());
        setTextFlag(R.id.hdsa5BtnOutput3, item.isFeature108());
        setTextFlag(R.id.hdsa5BtnOutput4, item.isFeature103());
        setTextFlag(R.id.hdsa5BtnOutput5, item.isFeature107());
        setTextFlag(R.id.hdsa5BtnOutput6, item.isFeature106());
        setTextFlag(R.id.hdsa5BtnOutput7, item.isFeature105());
        setTextFlag(R.id.hdsa5BtnOutput8, item.isFeature102());
        setTextFlag(R.id.hdsa5BtnOutput9, item.isFeature104());
        setTextFlag(R.id.hdsa5BtnOutput10, item.isFeature100());
        setTextFlag(R.id.hdsa5BtnOutput11, item.isFeature99());
        setTextFlag(R.id.hdsa5BtnOutput12, item.isFeature101());
        setProgressLevel(R.id.hdsa5BtnTLOpen, item.getShortF());
        setProgressLevel(R.id.hdsa5BtnTLClose, item.getShortG());
        setProgressColor(R.id.hdsa5BtnTLSupport, item.isFeature111());
        setTextValue(R.id.hdsa5BtnEvent, item.getShortC());
        setTextValue(R.id.hdsa5BtnVoice1, item.getShortD());
        setTextValue(R.id.hdsa5BtnVoice2, item.getShortE());
        break;
      case 43:
        // This model has no state, fewer inputs and fewer outputs: grey out the rest
        blankView(R.id.hdsa5BtnState);
        setTextFlag(R.id.hdsa5BtnInput1, item.isFeature97());
        setTextFlag(R.id.hdsa5BtnInput2, item.isFeature96());
        blankView(R.id.hdsa5BtnInput3);
        blankView(R.id.hdsa5BtnInput4);
        blankView(R.id.hdsa5BtnInput5);
        setTextFlag(R.id.hdsa5BtnInput6, item.isFeature95());
        setTextFlag(R.id.hdsa5BtnInput7, item.isFeature94());
        blankView(R.id.hdsa5BtnInput8);
        blankView(R.id.hdsa5BtnInput9);

        setTextFlag(R.id.hdsa5BtnOutput1, item.isFeature110());
        setTextFlag(R.id.hdsa5BtnOutput2, item.isFeature109());
        setTextFlag(R.id.hdsa5BtnOutput3, item.isFeature108());
        setTextFlag(R.id.hdsa5BtnOutput4, item.isFeature103());
        blankView(R.id.hdsa5BtnOutput5);
        blankView(R.id.hdsa5BtnOutput6);
        blankView(R.id.hdsa5BtnOutput7);
        blankView(R.id.hdsa5BtnOutput8);
        blankView(R.id.hdsa5BtnOutput9);
        blankView(R.id.hdsa5BtnOutput10);
        blankView(R.id.hdsa5BtnOutput11);
        blankView(R.id.hdsa5BtnOutput12);
        setProgressLevel(R.id.hdsa5BtnTLOpen, item.getShortF());
        setProgressLevel(R.id.hdsa5BtnTLClose, item.getShortG());
        setProgressColor(R.id.hdsa5BtnTLSupport, item.isFeature111());
        setTextValue(R.id.hdsa5BtnEvent, item.getShortC());
        setTextValue(R.id.hdsa5BtnVoice1, item.getShortD());
        setTextValue(R.id.hdsa5BtnVoice2, item.getShortE());
        break;
      default:
        break;
    }
  }

  // Values 0..7 are drawn blue, anything else red
  private void setProgressLevel(int progId, int progLevel) {
    // The bar takes the level as given and only the colour depends on the range. For example 5 is
    // blue, while 8 or -1 is red.
    ProgressBar progress = (ProgressBar) findViewById(progId);
    progress.setProgress(progLevel);
    if (progLevel >= 0 && progLevel <= 7) {
      progress.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
    } else {
      progress.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
    }
  }

  // Fills the floating area with the layout that fits the unit's category
  private void fillFloatingArea() {
    HtLogger.logMethod();

    // Everything inside is rebuilt on each call, which happens in onCreate and again in
    // onDevelopModeEnabled.
    LinearLayout ll = (LinearLayout) findViewById(R.id.ll_floatingarea);
    ll.removeAllViews();
    if (!floatingAreaHeightSaved) {
      // Several categories add to this height with +=. Restoring the first measured height before
      // rebuilding keeps repeated rebuilds from adding the extra height again and again.
      floatingAreaHeight = ll.getLayoutParams().height;
      floatingAreaHeightSaved = true;
    } else {
      ll.getLayoutParams().height = floatingAreaHeight;
    }

    UnitInfo item = AppState.getInstance().getMenuState();
    // The branch is chosen by category, and each branch builds its views before its refresh call,
    // because the refresh methods find those views by id.
    HtLogger.logData("md id " + item.getCode() + ", modelcode " + item.getRevision() + ", mac " + item.getPartCount());
    switch (item.getCategory()) {
      case 10:
        addDoorControllerView(ll);
        updateVoltageCurrent2();
        break;
      case 11:
        // Category 11 passes true, so the door lock info row is visible. Category 12 passes false
        // and hides it.
        addDoorControllerExpView(ll, true);
        updateVoltageCurrent2();
        break;
      case 12:
        addDoorControllerExpView(ll, false);
        updateVoltageCurrent2();
        break;
      case 20:
        addAreaView(ll);
        updateAreaFlags();
        break;
      case 21:
        initAreaView(ll);
        updateAreaFlags();
        break;
      case 22:
        addAreaOnlyView(ll);
        updateArea();
        break;
      case 30:
        ll.addView(LayoutInflater.from(getApplicationContext())
            .inflate(R.layout.view_monitor_detail_electronic_lock, null));
        updateDeviceState();
        break;
      case 40:
        ll.addView(LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_monitor_detail_hdc, null));
        setViewEnabled(R.id.value_state_dev, AppState.getInstance().isFlagQ(), true);
        updateDeviceState();
        break;
      case 41:
        ll.addView(LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_monitor_detail_hdc10, null));
        setViewEnabled(R.id.hdc10LlOther, AppState.getInstance().isFlagQ(), true);
        updateDeviceState();
        break;
      case 42:
      case 43:
        // Both hdsa5 variants need extra room, so the extra dimension is added to the restored
        // base height.
        ll.getLayoutParams().height += (int) getResources().getDimension(R.dimen.hdsref_area_height);
        View hdsitem = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_monitor_detail_hds5, null);
        ll.addView(hdsitem);
        setViewEnabled(R.id.hdsa5LlOther, AppState.getInstance().isFlagQ(), true);
        updateDeviceState();
        break;
      case 50:
        ll.addView(LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_monitor_detail_ioa10, null));
        updateByType();
        break;
      case 60:
        addVda10View(ll);
        updateByType();
        break;
      case 70:
        ((ViewGroup.MarginLayoutParams) ll.getLayoutParams()).setMargins(0, 7, 0, 10);
        addNswView(ll);
        updateSensorArea();
        updateByType();
        break;
      case 92:
      case 93:
        addNtrsView(ll);
        // The NTRS layout always hides the detection block.
        setViewEnabled(R.id.monitor_detail_detection, false, true);
        updateVoltageCurrent2();
        break;
      default:
        break;
    }
  }

  private void updateVoltageCurrent2() {
    HtLogger.logMethod();

    UnitInfo item = AppState.getInstance().getMenuState();
    // Only part counts 12 and 13 are refreshed here. Any other part count leaves the door fields
    // as they are.
    if (item.getPartCount() == 12 || item.getPartCount() == 13) {
      setTextById(R.id.value_mode, DisplayText.doorModeText(getApplicationContext(), item.isFeature58(), item.getKindE()));
      setTextFlag(R.id.value_mode_t, item.isFeature41());
      setTextFlag(R.id.value_mode_s, item.isFeature40());
      setTextFlag(R.id.value_state_half, item.isFeature59());
      setTextById(R.id.value_state_text, DisplayText.doorStateText(getApplicationContext(), item.getKindB()));
      setTextById(R.id.value_state_sub, DisplayText.doorActionText(getApplicationContext(), item.getDoorAction()));
      ProgressBar pp = (ProgressBar) findViewById(R.id.value_doorposition);
      pp.setMax(100);
      // The position bar runs from 0 to 100, fed by DisplayText.toPercent. The voltage bar runs
      // from 0 to 200 and is updated only on port 2, matching the builders that show it only on
      // that port.
      pp.setProgress(DisplayText.toPercent(item.getKindD()));
      if (AppState.getInstance().getSelectedPort() == 2) {
        ProgressBar p2 = (ProgressBar) findViewById(R.id.value_volt);
        p2.setMax(200);
        p2.setProgress(DisplayText.clampOffset(item.getKindA()));
      }
    }
  }

  /**
   * Delegates to Toaster.showView with the requested visibility and enabled state for the view
   * with this id.
   */
  private void setViewEnabled(int viewId, boolean visible, boolean enabled) {
    View v = findViewById(viewId);
    Toaster.showView(v, visible, enabled);
  }

  private void updateSensorArea() {
    HtLogger.logMethod();

    UnitInfo item = AppState.getInstance().getMenuState();
    // nswModel exists only after addNswView ran with positive grid dimensions. Otherwise nothing
    // is drawn.
    if (nswModel != null) {
      CellDisplay cells[][] = nswModel.getCells();
      int maxRow = nswModel.getRows();
      int maxColumn = nswModel.getColumns();

      byte[] pts = item.getRawBytes();
      for (int row = 0; row < maxRow; row++) {
        for (int col = 0; col < maxColumn; col++) {
          // Columns are stored right to left within each row
          int index = (row * maxColumn) + (maxColumn - 1) - col;
          if (index < pts.length) {
            cells[row][col].setRank(pts[index]);
          }
        }
      }
      nswView.invalidate();
    }
  }

  private void updateAreaFlags() {
    HtLogger.logMethod();

    UnitInfo item = AppState.getInstance().getMenuState();
    // This revision check also gates the session start in onPause and the query in onResume.
    if (areaModel != null && (item.getRevision() < 10000 || item.getRevision() == 90031)) {
      int[][] data = item.getTableA();
      CellDisplay cells[][] = areaModel.getCells();
      for (int i = 0; i < cells.length; i++) {
        for (int j = 0; j < cells[i].length; j++) {
          // Cells outside the table's bounds keep their old state. A value below 1 (0 or negative)
          // clears the flag and any value of 1 or more sets it.
          if ((i < data.length) && (j < data[i].length)) {
            cells[i][j].setFlagged(data[i][j] < 1 ? false : true);
          }
        }
      }
      areaView.invalidate();
    }
  }

  private void updateByType() {
    HtLogger.logMethod();

    UnitInfo item = AppState.getInstance().getMenuState();
    // Category 70 gets the vda10 flags plus its own state block, and category 11 gets voltage and
    // current. Other categories have nothing here.
    switch (item.getCategory()) {
      case 60:
        updateVda10Flags(item);
        break;
      case 50:
        updateIoa10Flags(item);
        break;
      case 70:
        updateVda10Flags(item);
        updateNswState(item);
        break;
      case 11:
        updateVoltageCurrent(item);
        break;
    }
  }

  private void updateArea() {
    HtLogger.logMethod();

    UnitInfo item = AppState.getInstance().getMenuState();
    // This follows the same mirrored-row layout as updateSensorArea but writes into areaModel. For
    // example, with 4 columns byte 0 lands in row 0 col 3.
    if (areaModel != null) {
      CellDisplay cells[][] = areaModel.getCells();
      int maxRow = areaModel.getRows();
      int maxColumn = areaModel.getColumns();
      byte[] pts = item.getRawBytes();
      for (int row = 0; row < maxRow; row++) {
        for (int col = 0; col < maxColumn; col++) {
          // Columns are stored right to left within each row
          int index = (row * maxColumn) + (maxColumn - 1) - col;
          if (index < pts.length) {
            cells[row][col].setRank(pts[index]);
          }
        }
      }
      areaView.invalidate();
    }
  }

  // Tapping a label shows its explanation
  private void setButtonLabels() {
    // Each call attaches only if the view exists in the current layout, so ids missing from this
    // screen are skipped.
    setInfoOnClick(R.id.value_btn_fix1, R.string.monitor_cmn_Fixed0);
    setInfoOnClick(R.id.value_btn_fix2, R.string.monitor_cmn_Fixed1);
    setInfoOnClick(R.id.value_btn_fix3, R.string.monitor_cmn_Fixed2);
    setInfoOnClick(R.id.value_btn_fix4, R.string.monitor_cmn_Fixed3);
    setInfoOnClick(R.id.value_btn_fix5, R.string.monitor_cmn_Fixed4);
    setInfoOnClick(R.id.value_btn_fix6, R.string.monitor_cmn_Fixed5);
    setInfoOnClick(R.id.value_btn_fix7, R.string.monitor_cmn_Fixed6);
    setInfoOnClick(R.id.value_btn_fix8, R.string.monitor_cmn_Fixed7);
    setInfoOnClick(R.id.value_btn_float1, R.string.monitor_cmn_PortA);
    setInfoOnClick(R.id.value_btn_float2, R.string.monitor_cmn_PortB);
    setInfoOnClick(R.id.value_btn_float3, R.string.monitor_cmn_PortC);
    setInfoOnClick(R.id.value_btn_float4, R.string.monitor_cmn_PortD);
    setInfoOnClick(R.id.value_btn_float5, R.string.monitor_cmn_PortE);
    setInfoOnClick(R.id.value_btn_float6, R.string.monitor_cmn_PortF);
    setInfoOnClick(R.id.value_btn_float7, R.string.monitor_cmn_PortG);
    setInfoOnClick(R.id.value_btn_float8, R.string.monitor_cmn_PortZ);
    setInfoOnClick(R.id.value_btn_err1, R.string.monitor_cmn_Err0);
    setInfoOnClick(R.id.value_btn_err2, R.string.monitor_cmn_Err1);
    setInfoOnClick(R.id.value_btn_err3, R.string.monitor_cmn_Err2);
    setInfoOnClick(R.id.value_btn_err4, R.string.monitor_cmn_Err3);
    setInfoOnClick(R.id.value_btn_err5, R.string.monitor_cmn_Err4);
    setInfoOnClick(R.id.value_btn_err6, R.string.monitor_cmn_Err5);
    setInfoOnClick(R.id.value_btn_err7, R.string.monitor_cmn_Err6);
    setInfoOnClick(R.id.value_btn_err8, R.string.monitor_cmn_Err7);
    // Only safe tips 1 to 8 get explanations. safe9 and safe10 are coloured in updateSafeTips but
    // get no tap action here.
    setInfoOnClick(R.id.value_tv_safe1, R.string.monitor_cmn_safe_tip1);
    setInfoOnClick(R.id.value_tv_safe2, R.string.monitor_cmn_safe_tip2);
    setInfoOnClick(R.id.value_tv_safe3, R.string.monitor_cmn_safe_tip3);
    setInfoOnClick(R.id.value_tv_safe4, R.string.monitor_cmn_safe_tip4);
    setInfoOnClick(R.id.value_tv_safe5, R.string.monitor_cmn_safe_tip5);
    setInfoOnClick(R.id.value_tv_safe6, R.string.monitor_cmn_safe_tip6);
    setInfoOnClick(R.id.value_tv_safe7, R.string.monitor_cmn_safe_tip7);
    setInfoOnClick(R.id.value_tv_safe8, R.string.monitor_cmn_safe_tip8);
  }

  private void setProgressColor(int viewId, boolean isAlert) {
    ProgressBar pp = (ProgressBar) findViewById(viewId);
    // Blue normally, red when isAlert is set; the filter tints only the drawn progress.
    int color = Color.BLUE;
    if (isAlert) {
      color = Color.RED;
    }
    pp.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  private void updateSafeTips() {
    HtLogger.logMethod();
    UnitInfo item = AppState.getInstance().getMenuState();
    // Tips 1 to 4, 9 and 10 are judged against feature 06, and tips 5 to 8 against feature 05.
    boolean extReady = item.isFeature06();
    setViewValue(R.id.value_tv_safe1, DisplayText.statusColor(item.isFeature112(), extReady));
    setViewValue(R.id.value_tv_safe2, DisplayText.statusColor(item.isFeature113(), extReady));
    setViewValue(R.id.value_tv_safe3, DisplayText.statusColor(item.isFeature118(), extReady));
    setViewValue(R.id.value_tv_safe4, DisplayText.statusColor(item.isFeature119(), extReady));
    setViewValue(R.id.value_tv_safe9, DisplayText.statusColor(item.isFeature128(), extReady));
    setViewValue(R.id.value_tv_safe10, DisplayText.statusColor(item.isFeature129(), extReady));
    boolean intReady = item.isFeature05();
    setViewValue(R.id.value_tv_safe5, DisplayText.statusColor(item.isFeature116(), intReady));
    setViewValue(R.id.value_tv_safe6, DisplayText.statusColor(item.isFeature117(), intReady));
    setViewValue(R.id.value_tv_safe7, DisplayText.statusColor(item.isFeature114(), intReady));
    setViewValue(R.id.value_tv_safe8, DisplayText.statusColor(item.isFeature115(), intReady));
  }

  private void updateSafeResults() {
    HtLogger.logMethod();
    int color[] = new int[2];

    UnitInfo item = AppState.getInstance().getMenuState();
    // The open result pairs feature 03 with 05, and the close result pairs feature 04 with 06.
    color[0] = DisplayText.alarmColor(item.isFeature03(), item.isFeature05());
    color[1] = DisplayText.alarmColor(item.isFeature04(), item.isFeature06());
    setViewColor(R.id.tv_safe_open_result, true, color[0]);
    setViewColor(R.id.tv_safe_close_result, true, color[1]);
  }

  private void setViewValue(int viewId, int color) {
    View v = (View) findViewById(viewId);
    Toaster.setBackgroundColor(v, color);
  }

  private void setTextById(int viewId, String text) {
    TextView v = (TextView) findViewById(viewId);
    Toaster.setText(v, text);
  }

  private void setTextFlag(int viewId, boolean enabled) {
    TextView v = (TextView) findViewById(viewId);
    Toaster.setText(v, enabled);
  }

  private void setTextValue(int viewId, int value) {
    TextView v = (TextView) findViewById(viewId);
    Toaster.setIntText(v, value);
  }

  private void setViewColor(int viewId, boolean enabled, int color) {
    View v = (View) findViewById(viewId);
    Toaster.setColor(v, enabled, color, Color.WHITE);
  }

  private void updateVoltageCurrent(UnitInfo item) {
    // Voltage is shown as an integer, while current arrives in tenths. For example, readings of 35
    // and then 12 show "1.2" with a maximum of "3.5". Because the peaks start at 0, negative
    // readings never become the maximum.
    int volt = item.getLengthD();
    double current = item.getCodeE();
    if (maxVolt < volt) {
      maxVolt = volt;
    }
    if (maxCurr < current) {
      maxCurr = current;
    }
    // Current is reported in tenths
    setTextById(R.id.tvVolt, String.format(Locale.US, "%d", volt));
    setTextById(R.id.tvCurr, String.format(Locale.US, "%.1f", current / 10.0));
    setTextById(R.id.tvMaxVolt, String.format(Locale.US, "%d", maxVolt));
    setTextById(R.id.tvMaxCurr, String.format(Locale.US, "%.1f", (maxCurr / 10.0)));
    setTextById(R.id.value_door_elock_type, DisplayText.elockTypeText(getApplicationContext(), item.getCodeF()));
    setTextById(R.id.value_door_lock_state, DisplayText.lockStateText(getApplicationContext(), item.getCountJ()));
    setTextFlag(R.id.value_door_unlock_limit, item.isFeature60());
    setTextFlag(R.id.value_door_unlock_error, item.isFeature61());
    setTextFlag(R.id.value_door_lock_error, item.isFeature62());
  }

  private void setInfoOnClick(int viewId, int idStatus) {
    TextView v = (TextView) findViewById(viewId);
    if (v != null) {
      try {
        // The string is resolved once here and captured, so the toast shows the text loaded when
        // the listener was set.
        String str = getString(idStatus);
        v.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Toaster.showToast(getApplicationContext(), str, false);
          }
        });
      } catch (Resources.NotFoundException ne) {
        // No such string: the label stays without a click action
      }
    }
  }

  private void addDoorControllerView(LinearLayout ll) {
    if (ll != null) {
      View item = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_monitor_detail_doorcontroller,
          null);
      ll.addView(item);
      // On port 2 the voltage label and value are made visible.
      if (AppState.getInstance().getSelectedPort() == 2) {
        setViewEnabled(R.id.item_volt, true, false);
        setViewEnabled(R.id.value_volt, true, false);
      }
    }
  }

  private void addDoorControllerExpView(LinearLayout ll, boolean compact) {
    if (ll != null) {
      View item = LayoutInflater.from(getApplicationContext()).inflate(
          R.layout.view_monitor_detail_doorcontroller_exp, null);
      ll.addView(item);

      // On port 2 the motor voltage/current row is shown along with the voltage fields.
      if ((AppState.getInstance().getSelectedPort() == 2)) {
        setViewEnabled(R.id.item_volt, true, false);
        setViewEnabled(R.id.value_volt, true, false);
        setViewEnabled(R.id.ll_motor_vol_cur, true, false);
      }
      setViewEnabled(R.id.ll_door_lock_info, compact, false);
    }
  }

  private void addNtrsView(LinearLayout ll) {
    if (ll != null) {
      View item = LayoutInflater.from(getApplicationContext()).inflate(
          R.layout.view_monitor_detail_doorcontroller_ntrs, null);
      ll.addView(item);
      if (AppState.getInstance().getSelectedPort() == 2) {
        setViewEnabled(R.id.item_volt, true, false);
        setViewEnabled(R.id.value_volt, true, false);
      }
    }
  }

  /**
   * The values are passed to findSlot in the order received. They come from onMove's first and
   * second index.
   */
  private void loadAreaFromDevice(int pMacIdx, int pDacIdx) {
    HtLogger.logMethod();
    // Data comes from the slot found in MessageDispatcher, not from the menu state, and uses table
    // B rather than table A. If no slot is found, or no grid exists, nothing changes.
    UnitInfo item = MessageDispatcher.getInstance().findSlot(pMacIdx, pDacIdx);
    if (item != null) {
      if ((areaModel != null)) {
        int[][] data = item.getTableB();
        CellDisplay cells[][] = areaModel.getCells();
        for (int i = 0; i < cells.length; i++) {
          for (int j = 0; j < cells[i].length; j++) {
            if ((i < data.length) && (j < data[i].length)) {
              cells[i][j].setFlagged(data[i][j] < 1 ? false : true);
            }
          }
        }
        // Leaving snapshot mode tells areaView to draw the freshly loaded flags. Picking a sensor
        // in the spinner turns snapshot mode back on.
        areaView.setSnapshotMode(false);
        areaView.invalidate();
      }
    }
  }

  private void initAreaView(LinearLayout ll) {
    // A default grid with no door image, used by category 21.
    areaModel = new GridFactory().createDefault();
    areaView = new AreaView(getApplicationContext(), areaModel, AreaView.DrawMode.DRAW_AREA);
    ll.addView(areaView);
  }

  private void addAreaView(LinearLayout ll) {
    ImageView iv = new ImageView(getApplicationContext());
    iv.setBackgroundResource(R.drawable.door);
    ll.addView(iv);
    UnitInfo item = AppState.getInstance().getMenuState();
    GridFactory factory = new GridFactory();
    // Entry 3 of the unit's slot map is cast to CodeTable and fed, with code and revision, to the
    // grid factory.
    CodeTable table = (CodeTable) item.getSlotMapA().get(3);
    areaModel = factory.createForMenu(item.getCode(), item.getRevision(), table, false, null);
    areaView = new AreaView(getApplicationContext(), areaModel, AreaView.DrawMode.DRAW_AREA);
    ll.addView(areaView);
  }

  private void addAreaOnlyView(LinearLayout ll) {
    ImageView iv = new ImageView(getApplicationContext());
    iv.setBackgroundResource(R.drawable.door);
    ll.addView(iv);
    UnitInfo item = AppState.getInstance().getMenuState();
    int ROW = item.getHeightUnits();
    int COLUM = item.getWidthUnits();
    // The grid is created only when both dimensions are positive. Otherwise only the door image is
    // shown, and areaModel and areaView stay as they were.
    if (ROW > 0 && COLUM > 0) {
      areaModel = new GridFactory().create(ROW, COLUM);
      areaView = new AreaView(getApplicationContext(), areaModel, AreaView.DrawMode.DRAW_VARAREA);
      ll.addView(areaView);
    }
  }

  // Sensor area grid on top, then the per-sensor view with its id spinner
  private void addNswView(LinearLayout ll) {
    // The added height is applied to the base height that fillFloatingArea restored.
    ll.getLayoutParams().height += (int) getResources().getDimension(R.dimen.nswref_adding_height);
    View nswItem = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_monitor_detail_nswaxx, null);
    LinearLayout monitorLl = (LinearLayout) nswItem.findViewById(R.id.NSWAreaMonitorLL);
    ImageView nswDoor = new ImageView(getApplicationContext());
    nswDoor.setBackgroundResource(R.drawable.door);
    monitorLl.addView(nswDoor);
    UnitInfo item = AppState.getInstance().getMenuState();
    int rows = item.getHeightUnits();
    int columns = item.getWidthUnits();
    if (rows > 0 && columns > 0) {
      // The raw-byte grid goes into nswModel here, because areaModel is taken by the sensor grid
      // further down.
      nswModel = new GridFactory().create(rows, columns);
      nswView = new AreaView(getApplicationContext(), nswModel, AreaView.DrawMode.DRAW_VARAREA);
      monitorLl.addView(nswView);
    }
    ll.addView(nswItem);
    ll.addView(LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_monitor_detail_vda10, null));
    ImageView iv = new ImageView(getApplicationContext());
    iv.setBackgroundResource(R.drawable.door);
    ll.addView(iv);
    // The spinner is found inside the inflated vda10 layout, so it must already be added to ll.
    Spinner spinner = (Spinner) ll.findViewById(R.id.spn_sensId);
    String[] sensIds = getResources().getStringArray(R.array.vecset_sensIdArr);
    spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sensIds));
    spinner.setOnItemSelectedListener(itemListener);
    areaModel = new GridFactory().createSensorGrid();
    areaView = new AreaView(getApplicationContext(), areaModel, AreaView.DrawMode.DRAW_AREA);
    ll.addView(areaView);
    // The sensor grid starts in snapshot mode until onMove loads a sensor's data.
    areaView.setSnapshotMode(true);
    areaView.invalidate();
  }

  private void addVda10View(LinearLayout ll) {
    // This is the same spinner and sensor grid setup as addNswView, without the raw-byte grid.
    ll.getLayoutParams().height += (int) getResources().getDimension(R.dimen.vecset_sensor_area_height);
    ll.addView(LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_monitor_detail_vda10, null));
    ImageView iv = new ImageView(getApplicationContext());
    iv.setBackgroundResource(R.drawable.door);
    ll.addView(iv);
    Spinner spinner = (Spinner) ll.findViewById(R.id.spn_sensId);
    String[] sensIds = getResources().getStringArray(R.array.vecset_sensIdArr);
    spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sensIds));
    spinner.setOnItemSelectedListener(itemListener);
    areaModel = new GridFactory().createSensorGrid();
    areaView = new AreaView(getApplicationContext(), areaModel, AreaView.DrawMode.DRAW_AREA);
    ll.addView(areaView);
    areaView.setSnapshotMode(true);
    areaView.invalidate();
  }

  // Marks a field as not available on this model
  private void blankView(int viewId) {
    TextView v = (TextView) findViewById(viewId);
    // Only the text and background change. The view stays visible and any click listener it has
    // remains.
    v.setText("");
    v.setBackgroundColor(Color.parseColor("#AAAAAA"));
  }

  @Override
  protected void onBackRequested() {
    // Delegates to scheduleFinish from BaseActivity.
    scheduleFinish();
  }

  @Override
  protected void refreshScreen() {
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The dummy margins are shown in landscape and hidden in portrait. Other orientation values
    // leave them as they are.
    switch (newConfig.orientation) {
      case Configuration.ORIENTATION_PORTRAIT:
        setViewEnabled(R.id.dummyMarginTop, false, true);
        setViewEnabled(R.id.dummyMarginBottom, false, true);
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        setViewEnabled(R.id.dummyMarginTop, true, true);
        setViewEnabled(R.id.dummyMarginBottom, true, true);
        break;
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onDevelopModeEnabled() {
    // The category layout is rebuilt, which relies on fillFloatingArea restoring the saved base
    // height.
    fillFloatingArea();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.actv_monitor_detail);

    HtLogger.logMethod();
    ActionBar bar = getActionBar();
    if (bar != null) {
      bar.setTitle(getString(R.string.cmn_MonitorDetailTitle));
    }

    setButtonLabels();

    UnitInfo item = AppState.getInstance().getMenuState();
    // For special units both safe input blocks are shown. If either open or close is flagged, each
    // of those panels follows its own flag. If neither is flagged, they keep their layout
    // defaults.
    if (item.isSpecial()) {
      setViewEnabled(R.id.ll_safe_input, true, false);
      setViewEnabled(R.id.ll_safe_input2, true, false);
      if (item.isFeature01() || item.isFeature02()) {
        setViewEnabled(R.id.ll_safe_open, item.isFeature01(), false);
        setViewEnabled(R.id.ll_safe_close, item.isFeature02(), false);
      }
    }

    int slotIndex = AppState.getInstance().getMode();
    // The title is formatted from the part count and the name stored in the name table at the
    // index given by the current AppState mode.
    setTextById(R.id.title,
        String.format(Locale.US, getString(R.string.monitor_devtitle), item.getPartCount(), item.getNameTable().get(slotIndex)));

    fillFloatingArea();
  }

  @Override
  protected void onPause() {
    HtLogger.logMethod();
    super.onPause();
    UnitInfo item = AppState.getInstance().getMenuState();
    // Units passing the revision check get a session started first. Then, unless finishLater is
    // set, the session is stopped, pending slots are requested, RESULT_OK is set and the screen
    // finishes, so leaving the screen normally ends it.
    if (item.getRevision() < 10000 || item.getRevision() == 90031) {
      MessageDispatcher.getInstance().startSession();
    }
    if (!finishLater) {
      MessageDispatcher.getInstance().stopSession();
      MessageDispatcher.getInstance().requestPendingSlots();
      setResult(RESULT_OK);
      scheduleFinish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    HtLogger.logMethod();

    AppState app = AppState.getInstance();
    app.setCurrentScreen(ActivityId.ACTV_MODELMONITORDETAIL);
    // The listener is registered before the query is sent, so updates that follow arrive at this
    // screen's callbacks.
    MessageDispatcher.getInstance().setViewListener(deviceListener);
    UnitInfo item = app.getMenuState();
    if (item.getRevision() < 10000 || item.getRevision() == 90031) {
      MessageDispatcher.getInstance().queryDevice();
    }
    // A full refresh covers anything that changed while the screen was paused, before any callback
    // arrives.
    updateInputLabels();
    updateErrorLabels();
    updateSafeTips();
    updateSafeResults();
    updateByType();
  }

  private void updateNswState(UnitInfo item) {
    // When flag Q is off, bits 0x40 and 0x30 together mark the vector flag and the step and Lx
    // rows are hidden. For example, stepG 0x48 gives step on, vector off and side on when Q is on,
    // but vector on when Q is off.
    boolean extReady = AppState.getInstance().isFlagQ();

    boolean vectorGood;
    if (extReady) {
      setTextFlag(R.id.nswaxxStep, (item.getStepG() & 0x40) != 0);
      vectorGood = (item.getStepG() & 0x30) == 0;
    } else {
      vectorGood = (item.getStepG() & 0x70) == 0;
    }
    setTextFlag(R.id.nswaxxVector, !vectorGood);
    setTextFlag(R.id.nswaxxSide, (item.getStepG() & 0x08) != 0);
    setTextFlag(R.id.nswaxxSpot, (item.getStepG() & 0x01) != 0);
    // Stop is lit when either bit 0x02 or 0x04 is set.
    setTextFlag(R.id.nswaxxStop, (item.getStepG() & 0x06) != 0);

    setViewEnabled(R.id.LxValueLL, extReady, true);
    setViewEnabled(R.id.LxStateLL, extReady, true);
    setViewEnabled(R.id.nswaxxStep, extReady, true);
    if (extReady) {
      setTextValue(R.id.nswLxValue, item.getCounterN());
      setTextValue(R.id.nswLxState, item.getCounterO());
    }
  }

  private void updateVda10Flags(UnitInfo item) {
    // Each step byte drives four labels: appear (0x30), vector (0x08), spot (0x01) and stop (0x06,
    // either stop bit). Ids 4 and 5 are not shown.
    setTextFlag(R.id.vda10AppearID0, (item.getStepA() & 0x30) != 0);
    setTextFlag(R.id.vda10VectorID0, (item.getStepA() & 0x08) != 0);
    setTextFlag(R.id.vda10SpotID0, (item.getStepA() & 0x01) != 0);
    setTextFlag(R.id.vda10StopID0, (item.getStepA() & 0x06) != 0);

    setTextFlag(R.id.vda10AppearID1, (item.getStepB() & 0x30) != 0);
    setTextFlag(R.id.vda10VectorID1, (item.getStepB() & 0x08) != 0);
    setTextFlag(R.id.vda10SpotID1, (item.getStepB() & 0x01) != 0);
    setTextFlag(R.id.vda10StopID1, (item.getStepB() & 0x06) != 0);

    setTextFlag(R.id.vda10AppearID2, (item.getStepC() & 0x30) != 0);
    setTextFlag(R.id.vda10VectorID2, (item.getStepC() & 0x08) != 0);
    setTextFlag(R.id.vda10SpotID2, (item.getStepC() & 0x01) != 0);
    setTextFlag(R.id.vda10StopID2, (item.getStepC() & 0x06) != 0);

    setTextFlag(R.id.vda10AppearID3, (item.getStepD() & 0x30) != 0);
    setTextFlag(R.id.vda10VectorID3, (item.getStepD() & 0x08) != 0);
    setTextFlag(R.id.vda10SpotID3, (item.getStepD() & 0x01) != 0);
    setTextFlag(R.id.vda10StopID3, (item.getStepD() & 0x06) != 0);

    setTextFlag(R.id.vda10AppearID6, (item.getStepE() & 0x30) != 0);
    setTextFlag(R.id.vda10VectorID6, (item.getStepE() & 0x08) != 0);
    setTextFlag(R.id.vda10SpotID6, (item.getStepE() & 0x01) != 0);
    setTextFlag(R.id.vda10StopID6, (item.getStepE() & 0x06) != 0);

    setTextFlag(R.id.vda10AppearID7, (item.getStepF() & 0x30) != 0);
    setTextFlag(R.id.vda10VectorID7, (item.getStepF() & 0x08) != 0);
    setTextFlag(R.id.vda10SpotID7, (item.getStepF() & 0x01) != 0);
    setTextFlag(R.id.vda10StopID7, (item.getStepF() & 0x06) != 0);
    boolean extReady = AppState.getInstance().isFlagQ();
    setViewEnabled(R.id.vda10Stop2ID0, extReady, true);
    setViewEnabled(R.id.vda10Stop2ID1, extReady, true);
    setViewEnabled(R.id.vda10Stop2ID2, extReady, true);
    setViewEnabled(R.id.vda10Stop2ID3, extReady, true);
    setViewEnabled(R.id.vda10Stop2ID6, extReady, true);
    setViewEnabled(R.id.vda10Stop2ID7, extReady, true);
    // With the extended view the two stop bits are shown separately
    if (extReady) {
      setTextFlag(R.id.vda10StopID0, (item.getStepA() & 0x02) != 0);
      setTextFlag(R.id.vda10Stop2ID0, (item.getStepA() & 0x04) != 0);
      setTextFlag(R.id.vda10StopID1, (item.getStepB() & 0x02) != 0);
      setTextFlag(R.id.vda10Stop2ID1, (item.getStepB() & 0x04) != 0);
      setTextFlag(R.id.vda10StopID2, (item.getStepC() & 0x02) != 0);
      setTextFlag(R.id.vda10Stop2ID2, (item.getStepC() & 0x04) != 0);
      setTextFlag(R.id.vda10StopID3, (item.getStepD() & 0x02) != 0);
      setTextFlag(R.id.vda10Stop2ID3, (item.getStepD() & 0x04) != 0);
      setTextFlag(R.id.vda10StopID6, (item.getStepE() & 0x02) != 0);
      setTextFlag(R.id.vda10Stop2ID6, (item.getStepE() & 0x04) != 0);
      setTextFlag(R.id.vda10StopID7, (item.getStepF() & 0x02) != 0);
      setTextFlag(R.id.vda10Stop2ID7, (item.getStepF() & 0x04) != 0);
    }
  }

  private void updateIoa10Flags(UnitInfo item) {
    // Each flag or input/output label mirrors one feature bit in order, from feature 63 through
    // feature 83.
    setTextFlag(R.id.ioa10FlagA, item.isFeature63());
    setTextFlag(R.id.ioa10FlagB, item.isFeature64());
    setTextFlag(R.id.ioa10FlagC, item.isFeature65());
    setTextFlag(R.id.ioa10FlagD, item.isFeature66());
    setTextFlag(R.id.ioa10FlagE, item.isFeature67());
    setTextFlag(R.id.ioa10FlagF, item.isFeature68());
    setTextFlag(R.id.ioa10FlagG, item.isFeature69());
    setTextFlag(R.id.ioa10FlagH, item.isFeature70());
    setTextFlag(R.id.ioa10FlagI, item.isFeature71());
    setTextFlag(R.id.ioa10FlagJ, item.isFeature72());
    setTextFlag(R.id.ioa10FlagK, item.isFeature73());
    setTextFlag(R.id.ioa10FlagL, item.isFeature74());
    setTextFlag(R.id.ioa10FlagM, item.isFeature75());
    setTextFlag(R.id.ioa10FlagN, item.isFeature76());
    setTextFlag(R.id.ioa10FlagO, item.isFeature77());
    setTextFlag(R.id.ioa10FlagP, item.isFeature78());
    setTextFlag(R.id.ioa10Input1, item.isFeature79());
    setTextFlag(R.id.ioa10Input2, item.isFeature80());
    setTextFlag(R.id.ioa10Input3, item.isFeature81());
    setTextFlag(R.id.ioa10Output1, item.isFeature82());
    setTextFlag(R.id.ioa10Output2, item.isFeature83());
  }
}
