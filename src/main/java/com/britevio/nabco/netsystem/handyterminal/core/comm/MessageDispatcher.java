/*
 * Receives result messages that a CommandSession posts to an Android Handler and turns them into
 * changes to the shared AppState data and calls on registered listener interfaces; it also offers
 * public methods that pass user actions on to the session. MessageHandler.handleMessage switches
 * on msg.what as the message kind, msg.arg1 as the step and msg.arg2 as the return code. It
 * decodes the MessagePayload in msg.obj through private apply helpers that write into UnitInfo
 * objects held by the DataStore, and converts nonzero return codes with mapCodeToResult before
 * passing them to a listener. initSession must run before any method that uses the session. Each
 * listener must be registered before the messages that use it arrive. The fields busy, lastStatus,
 * counters and mode are shared between the handler branches and the public methods.
 */
package com.britevio.nabco.netsystem.handyterminal.core.comm;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.LicenseHeader;
import com.britevio.nabco.netsystem.handyterminal.screen.gate.DataStore;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.CommandSession;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.Frame;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.MessagePayload;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Central dispatcher for protocol messages received from CommandSession.
 * <p>
 * Routes incoming messages to appropriate listeners and applies
 * payload data to AppState domain objects.
 */
public class MessageDispatcher {

    // Part numbers matched against the bits of the slot status words
    private static final int[] FRAME_INDICES = {0,1,2,3,4,5,6,7,8,9,10,11,12,16,17,18,20,21};

    /**
     * Created when the class is initialized, so its MessageHandler comes from the no-argument
     * Handler constructor on whichever thread first loads this class. That thread must have a
     * Looper, and every message posted to this instance's handler is handled on that thread.
     */
    private static final MessageDispatcher INSTANCE = new MessageDispatcher();

    /**
     * Null until initSession creates it. Every method that uses it, except closeSession,
     * dereferences it without a check, so calling them before initSession throws
     * NullPointerException.
     */
    private CommandSession session;

    /**
     * Only written and read through setDeviceId and getDeviceId; it starts as an empty string.
     */
    private String deviceId = "";
    /**
     * Only written and read through setDeviceLabel and getDeviceLabel; it starts as an empty
     * string.
     */
    private String deviceLabel = "";
    /**
     * Set once in initSession to whether the transport was already open. closeSession releases the
     * transport only when this is false, that is, when initSession had to open the transport
     * itself. Nothing updates it after openTransport is called.
     */
    private boolean connected = false;
    /**
     * Set to true by event 24 of message 99 and cleared by events 26, 27 and 29. Event 28 calls
     * the trigger listener only while this is true and clears it, so one event 24 allows at most
     * one trigger callback. isEnabled returns this value.
     */
    private boolean busy = false;
    /**
     * Holds the statusData array from the most recent status branch of the handler (message kinds
     * 3, 31, 6, 8, 10, 12, 13, 14 and 42). It is null until the first such message arrives.
     */
    private int[] lastStatus = null;
    /**
     * Collects the four bytes that message 36 delivers in steps 0 to 3. The bytes are combined
     * only when step 3 arrives, using whatever steps 0 to 2 stored earlier. A step that never
     * arrived still holds its old value, or 0 if it was never set.
     */
    private int[] counters = new int[4];

    /**
     * The handler calls every listener in this group except idleListener without a null check.
     * Nothing in this class assigns idleListener, and case 40 checks it for null before calling
     * it.
     */
    private TriggerListener triggerListener = null;
    private EventListener eventListener = null;
    private FocusListener focusListener = null;
    private DeviceListener deviceListener = null;
    private ViewListener viewListener = null;
    private ModeListener modeListener = null;
    private TickListener tickListener = null;
    private IdleListener idleListener = null;

    /**
     * Set to 0 by retryLastCommand, 1 by checkPendingSlots, 2 by sendCurrentWithFlag, 3 by
     * startChipRead and 4 by startCardRead, or to any value by setMode. It is read only through
     * getMode, and handleMessage never consults it.
     */
    private int mode = 0;

    /**
     * Package-visible so initSession can hand it to the new CommandSession, which then posts its
     * results here. postStatusMessage also posts message kind 30 to it directly.
     */
    MessageHandler handler;

    /**
     * Public even though getInstance exists. Every instance built here gets its own handler and no
     * session, so it receives nothing until its own initSession runs.
     */
    public MessageDispatcher() {
        session = null;
        handler = new MessageHandler(this);
    }

    /**
     * Returns the instance built during class initialization; every caller of getInstance shares
     * it.
     */
    public static MessageDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Message handler (static to avoid leaking outer reference).
     */
    private static class MessageHandler extends Handler {

        /**
         * Weak, so a queued message does not keep the dispatcher alive. If the dispatcher has been
         * collected, handleMessage drops the message at the null check below.
         */
        private final WeakReference<MessageDispatcher> owner;

        MessageHandler(MessageDispatcher instance) {
            owner = new WeakReference<MessageDispatcher>(instance);
        }

        /**
         * Handles one message on the handler's Looper thread. Most branches first write the
         * payload into AppState and then notify a listener, so a listener reading AppState sees
         * the new data. A branch that returns early skips the closing listener call of its case.
         */
        @Override
        public void handleMessage(Message msg) {
            MessageDispatcher dispatcher = owner.get();
            if (dispatcher == null) {
                return;
            }

            // Logs the three routing fields before dispatching. The text for each field comes from
            // Toaster lookups on msg.what, msg.arg1 and msg.arg2.
            HtLogger.logData(" MODE : " + msg.what + " : " + Toaster.modeName(msg.what));
            HtLogger.logData(" TYPE : " + msg.what + " : " + Toaster.typeName(msg.arg1));
            HtLogger.logData(" RET : " + msg.what + " : " + Toaster.resultName(msg.arg2));

            // Listeners other than the idle listener are called without null checks. Each of
            // them must be set before its first message arrives, or the call throws
            // NullPointerException.
            switch(msg.what) {
                // Session events: arg1 selects the event and arg2 is ignored. Events not listed
                // here fall through without any effect.
                case 99:
                    switch (msg.arg1) {
                        // Sets busy before calling the cancel callback, so a trigger event (28)
                        // that arrives later is passed on exactly once.
                        case 24: {
                            dispatcher.busy = true;
                            dispatcher.eventListener.onCancel();
                            break;
                        }
                        case 26: {
                            dispatcher.busy = false;
                            dispatcher.eventListener.onTimeout();
                            break;
                        }
                        case 27: {
                            dispatcher.busy = false;
                            dispatcher.eventListener.onReady();
                            break;
                        }
                        case 29: {
                            dispatcher.busy = false;
                            dispatcher.eventListener.onError();
                            break;
                        }
                        // Handled only while busy. A trigger that arrives without a preceding
                        // event 24, or a second trigger after the first, is dropped silently.
                        case 28: {
                            if (dispatcher.busy) {
                                dispatcher.busy = false;
                                dispatcher.triggerListener.onTrigger();
                            }
                            break;
                        }
                    }
                    break;
    
                // Only step 0 is handled. A zero return code stores the per-slot boolean states
                // and then calls onEnable; any other code calls onDisable with the mapped result.
                // Other steps are ignored.
                case 0: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            // msg.obj must be a MessagePayload whose allSlots is not null, because
                            // applyBooleanStates iterates it directly.
                            dispatcher.applyBooleanStates(((MessagePayload) msg.obj).allSlots);
                            dispatcher.focusListener.onEnable();
                        } else {
                            dispatcher.focusListener.onDisable(dispatcher.mapCodeToResult(msg.arg2));
                        }
                    }
                    break;
                }
                // On success, rebuilds the item list of the current page (DataStore.getTotalPages)
                // from the received frames and then calls onBlur. A failure passes the mapped
                // result to the onBlur overload that takes a result.
                case 1: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            dispatcher.applyFramesForIndex(((MessagePayload) msg.obj).frames, AppState.getInstance().getUserInfo().getTotalPages());
                            dispatcher.focusListener.onBlur();
                        } else {
                            dispatcher.focusListener.onBlur(dispatcher.mapCodeToResult(msg.arg2));
                        }
                    }
                    break;
                }
                // Follows the same pattern as case 0 but calls onShow on success and the onEnable
                // overload that takes a result on failure.
                case 2: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            dispatcher.applyBooleanStates(((MessagePayload) msg.obj).allSlots);
                            dispatcher.focusListener.onShow();
                        } else {
                            dispatcher.focusListener.onEnable(dispatcher.mapCodeToResult(msg.arg2));
                        }
                    }
                    break;
                }
                // Multi-step exchange. Step 0 ends silently on success. Steps 1 to 3 apply a time
                // field and always end silently. Step 4 applies status data for return codes 0 and
                // 21. Only step 0 failures and step 4 codes other than 0 and 21 reach onRefresh;
                // other steps return with no callback.
                case 3: {
                    switch (msg.arg1) {
                        case 0: {
                            if (msg.arg2 == 0) {
                                return;
                            }
                            break;
                        }
                        case 1:
                        case 2:
                        case 3: {
                            // A failure in steps 1 to 3 is dropped without notifying anyone,
                            // because the return after this block runs whatever arg2 is.
                            if (msg.arg2 == 0) {
                                dispatcher.applyTimeFields(((MessagePayload) msg.obj).timeData, ((MessagePayload) msg.obj).slot, ((MessagePayload) msg.obj).code);
                            }
                            return;
                        }
                        case 4: {
                            if (msg.arg2 == 0) {
                                // The status bits are applied through sendAllSlots before
                                // AppState.checkSpecialMenu runs, so that check sees the new bits.
                                dispatcher.lastStatus = null;
                                dispatcher.lastStatus = ((MessagePayload) msg.obj).statusData;
                                dispatcher.sendAllSlots(dispatcher.lastStatus);
                                AppState.getInstance().checkSpecialMenu();
                                dispatcher.deviceListener.onCancelInput();
                                return;
                            } else if (msg.arg2 == 21) {
                                dispatcher.lastStatus = null;
                                dispatcher.lastStatus = ((MessagePayload) msg.obj).statusData;
                                dispatcher.sendAllSlots(dispatcher.lastStatus);
                                AppState.getInstance().checkSpecialMenu();
                                dispatcher.deviceListener.onScan();
                                dispatcher.deviceListener.onCancelInput();
                                return;
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    // Reached only from step 0 with a nonzero code, or from step 4 with a code
                    // other than 0 and 21. For example, step 4 with arg2 8 calls onRefresh(2).
                    dispatcher.deviceListener.onRefresh(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // Only step 0 is handled; any other step returns at once. Success stores the
                // status, forwards it and calls onSetTimer. A failure calls onPrevious with the
                // mapped result, so arg2 9 becomes onPrevious(2).
                case 31: {
                    if (msg.arg1 != 0) {
                        return;
                    }
                    if (msg.arg2 == 0) {
                        dispatcher.lastStatus = null;
                        dispatcher.lastStatus = ((MessagePayload) msg.obj).statusData;
                        dispatcher.sendAllSlots(dispatcher.lastStatus);
                        dispatcher.deviceListener.onSetTimer();
                        return;
                    }
                    dispatcher.deviceListener.onPrevious(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // Step 0 only. Success calls onReadCard with no result. A failure calls the
                // onClearTimer overload with the mapped result, for example arg2 4 gives
                // onClearTimer(4).
                case 4: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            dispatcher.deviceListener.onReadCard();
                            return;
                        }
                        dispatcher.deviceListener.onClearTimer(dispatcher.mapCodeToResult(msg.arg2));
                    }
                    break;
                }
                // Step 0 ends silently on success. Step 1 success rebuilds the current page's
                // items and then calls onFinish. Failures of either step go to onLight, and any
                // other step returns without a callback.
                case 5: {
                    switch (msg.arg1) {
                        case 0: {
                            if (msg.arg2 == 0) {
                                return;
                            }
                            break;
                        }
                        case 1: {
                            if (msg.arg2 == 0) {
                                dispatcher.applyFramesForIndex(((MessagePayload) msg.obj).frames, AppState.getInstance().getUserInfo().getTotalPages());
                                dispatcher.deviceListener.onFinish();
                                return;
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    dispatcher.deviceListener.onLight(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // For step 1, code 0 calls onLoad and code 1 passes the payload's connected flag
                // and connectArg to onConnect. Any other step 1 code, and step 0 failures, go to
                // onKeyPress with the mapped result.
                case 6: {
                    switch (msg.arg1) {
                        case 0: {
                            if (msg.arg2 == 0) {
                                dispatcher.lastStatus = null;
                                dispatcher.lastStatus = ((MessagePayload) msg.obj).statusData;
                                dispatcher.sendAllSlots(dispatcher.lastStatus);
                                return;
                            }
                            break;
                        }
                        case 1: {
                            switch (msg.arg2) {
                                case 0: {
                                    dispatcher.deviceListener.onLoad();
                                    return;
                                }
                                case 1: {
                                    // Code 1 is handled as a separate outcome here, not as a
                                    // failure, so it never reaches the mapping in mapCodeToResult.
                                    dispatcher.deviceListener.onConnect(((MessagePayload) msg.obj).connected, ((MessagePayload) msg.obj).connectArg);
                                    return;
                                }
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    dispatcher.deviceListener.onKeyPress(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // Steps 0 and 1 end silently for codes 0 and 1. Step 2 calls onUnlock on success.
                // Other codes from steps 0 to 2 go to the onSetTimer overload with the mapped
                // result, and any other step returns.
                case 34: {
                    switch (msg.arg1) {
                        case 0:
                        case 1: {
                            switch (msg.arg2) {
                                case 0:
                                case 1: {
                                    return;
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (msg.arg2 == 0) {
                                dispatcher.deviceListener.onUnlock();
                                return;
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    dispatcher.deviceListener.onSetTimer(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // Step 0 splits at once into onStatus or onPrint with the mapped result. For step
                // 1, code 10 calls onConnect, codes 0 and 14 are silent, and anything else falls
                // to onConfirm. Step 2 success applies status and calls onBeep.
                case 8: {
                    switch (msg.arg1) {
                        case 0: {
                            if (msg.arg2 == 0) {
                                dispatcher.deviceListener.onStatus();
                                return;
                            }
                            dispatcher.deviceListener.onPrint(dispatcher.mapCodeToResult(msg.arg2));
                            return;
                        }
                        case 1: {
                            switch (msg.arg2) {
                                case 10: {
                                    dispatcher.deviceListener.onConnect();
                                    return;
                                }
                                case 0:
                                case 14: {
                                    return;
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (msg.arg2 == 0) {
                                dispatcher.lastStatus = null;
                                dispatcher.lastStatus = ((MessagePayload) msg.obj).statusData;
                                dispatcher.sendAllSlots(dispatcher.lastStatus);
                                dispatcher.deviceListener.onBeep();
                                return;
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    dispatcher.deviceListener.onConfirm(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // Same layout as case 8 except that step 1 with code 0 calls onBeep, and step 2
                // has no branch, so it returns through the default case.
                case 33: {
                    switch (msg.arg1) {
                        case 0: {
                            if (msg.arg2 == 0) {
                                dispatcher.deviceListener.onStatus();
                                return;
                            }
                            dispatcher.deviceListener.onPrint(dispatcher.mapCodeToResult(msg.arg2));
                            return;
                        }
                        case 1: {
                            switch (msg.arg2) {
                                case 0: {
                                    dispatcher.deviceListener.onBeep();
                                    return;
                                }
                                case 10: {
                                    dispatcher.deviceListener.onConnect();
                                    return;
                                }
                                case 14: {
                                    return;
                                }
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    dispatcher.deviceListener.onConfirm(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // Step 0 only. Max values are stored before min values, and applySlotStatus runs
                // after both because it recomputes the slot's flags from the stored min values and
                // offsets. Then onReset is called.
                case 35: {
                    if (msg.arg1 != 0) {
                        return;
                    }
                    if (msg.arg2 == 0) {
                        DataStore store = AppState.getInstance().getUserInfo();
                        MessagePayload payload = (MessagePayload) msg.obj;
                        store.setMaxValues(payload.slot, payload.maxValues);
                        store.setMinValues(payload.slot, payload.minValues);
                        dispatcher.applySlotStatus(payload.slot);
                        dispatcher.deviceListener.onReset();
                        return;
                    }
                    // A failure calls the onReadCard overload that takes a result, unlike case 4,
                    // where onReadCard without arguments means success.
                    dispatcher.deviceListener.onReadCard(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // Step 0 ends silently on success. Step 1 ends silently for codes 0 and 1. Step 2
                // success calls onClearTimer. Steps 3 and 4 always return from inside their own
                // branches, so only failures of steps 0 to 2 reach onDisconnect below.
                case 10: {
                    switch (msg.arg1) {
                        case 0: {
                            if (msg.arg2 == 0) {
                                return;
                            }
                            break;
                        }
                        case 1: {
                            switch (msg.arg2) {
                                case 0:
                                case 1: {
                                    return;
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (msg.arg2 == 0) {
                                dispatcher.deviceListener.onClearTimer();
                                return;
                            }
                            break;
                        }
                        // In step 3, code 14 carries unit data, which is decoded before
                        // onSelectMenu is called, and code 0 is silent. Any other code is reported
                        // through onConnect with the mapped result.
                        case 3: {
                            switch (msg.arg2) {
                                case 0: {
                                    return;
                                }
                                case 14: {
                                    dispatcher.applyUnitData(((MessagePayload) msg.obj).unitData, ((MessagePayload) msg.obj).slot, ((MessagePayload) msg.obj).code);
                                    dispatcher.deviceListener.onSelectMenu();
                                    return;
                                }
                            }
                            dispatcher.deviceListener.onConnect(dispatcher.mapCodeToResult(msg.arg2));
                            return;
                        }
                        // Step 4 success applies status and calls onDisplay. A failure is reported
                        // through onConnect, the same as a step 3 failure.
                        case 4: {
                            if (msg.arg2 == 0) {
                                dispatcher.lastStatus = null;
                                dispatcher.lastStatus = ((MessagePayload) msg.obj).statusData;
                                dispatcher.sendAllSlots(dispatcher.lastStatus);
                                dispatcher.deviceListener.onDisplay();
                                return;
                            }
                            dispatcher.deviceListener.onConnect(dispatcher.mapCodeToResult(msg.arg2));
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                    dispatcher.deviceListener.onDisconnect(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // Step 0 splits into onLock or onBeep with the mapped result. Step 1 ends silently
                // for codes 0 and 14. Step 2 success applies status and calls onLight. Remaining
                // failures go to onWriteCard.
                case 12: {
                    switch (msg.arg1) {
                        case 0: {
                            if (msg.arg2 == 0) {
                                dispatcher.deviceListener.onLock();
                                return;
                            }
                            dispatcher.deviceListener.onBeep(dispatcher.mapCodeToResult(msg.arg2));
                            return;
                        }
                        case 1: {
                            switch (msg.arg2) {
                                case 0:
                                case 14: {
                                    return;
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (msg.arg2 == 0) {
                                dispatcher.lastStatus = null;
                                dispatcher.lastStatus = ((MessagePayload) msg.obj).statusData;
                                dispatcher.sendAllSlots(dispatcher.lastStatus);
                                dispatcher.deviceListener.onLight();
                                return;
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    dispatcher.deviceListener.onWriteCard(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // Handled in exactly the same way as case 12.
                case 13: {
                    switch (msg.arg1) {
                        case 0: {
                            if (msg.arg2 == 0) {
                                dispatcher.deviceListener.onLock();
                                return;
                            }
                            dispatcher.deviceListener.onBeep(dispatcher.mapCodeToResult(msg.arg2));
                            return;
                        }
                        case 1: {
                            switch (msg.arg2) {
                                case 0:
                                case 14: {
                                    return;
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (msg.arg2 == 0) {
                                dispatcher.lastStatus = null;
                                dispatcher.lastStatus = ((MessagePayload) msg.obj).statusData;
                                dispatcher.sendAllSlots(dispatcher.lastStatus);
                                dispatcher.deviceListener.onLight();
                                return;
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    dispatcher.deviceListener.onWriteCard(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // Step 0 ends silently on success. Step 1 success applies status and calls
                // onRefresh. Failures of either step go to onCancelInput with the mapped result,
                // and any other step returns.
                case 14: {
                    switch (msg.arg1) {
                        case 0: {
                            if (msg.arg2 == 0) {
                                return;
                            }
                            break;
                        }
                        case 1: {
                            if (msg.arg2 == 0) {
                                dispatcher.lastStatus = null;
                                dispatcher.lastStatus = ((MessagePayload) msg.obj).statusData;
                                dispatcher.sendAllSlots(dispatcher.lastStatus);
                                dispatcher.deviceListener.onRefresh();
                                return;
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    dispatcher.deviceListener.onCancelInput(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // Step 0 only. Success calls onSelectItem; a failure calls the onDisplay overload
                // with the mapped result.
                case 15: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            dispatcher.deviceListener.onSelectItem();
                            return;
                        }
                        dispatcher.deviceListener.onDisplay(dispatcher.mapCodeToResult(msg.arg2));
                    }
                    break;
                }
                // Step 0 only. Success applies a time field and calls onNext. Of the failure
                // codes, only 6 is acted on: it recomputes page visibility through updateSlotFlags
                // and then calls onPrint. Other failure codes are dropped.
                case 32: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            dispatcher.applyTimeFields(((MessagePayload) msg.obj).timeData, ((MessagePayload) msg.obj).slot, ((MessagePayload) msg.obj).code);
                            dispatcher.deviceListener.onNext();
                            return;
                        }
                        switch (msg.arg2) {
                            case 6: {
                                dispatcher.updateSlotFlags();
                                dispatcher.deviceListener.onPrint();
                                break;
                            }
                        }
                    }
                    break;
                }
                // Step 0 only. Success stores a license header built from the payload and then
                // calls onDisconnect, even when the header could not be built. Code 6 calls
                // onConfirm, and other failures are dropped.
                case 38: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            dispatcher.sendLicenseFrame(((MessagePayload) msg.obj).timeData, ((MessagePayload) msg.obj).slot, ((MessagePayload) msg.obj).code);
                            dispatcher.deviceListener.onDisconnect();
                            return;
                        }
                        switch (msg.arg2) {
                            case 6: {
                                dispatcher.deviceListener.onConfirm();
                                break;
                            }
                        }
                    }
                    break;
                }
                // Calls onWriteCard for step 0 whatever the return code is, and never reads the
                // payload.
                case 39: {
                    if (msg.arg1 == 0) {
                        dispatcher.deviceListener.onWriteCard();
                    }
                    break;
                }
                // Step 0 only. Success calls onKeyPress; a failure calls the onSelectMenu overload
                // with the mapped result.
                case 25: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            dispatcher.deviceListener.onKeyPress();
                            return;
                        }
                        dispatcher.deviceListener.onSelectMenu(dispatcher.mapCodeToResult(msg.arg2));
                    }
                    break;
                }
                // Step 0 ends silently on success. Step 1 ends silently for codes 0 and 1. Step 2
                // success calls onPrevious. Remaining failures from steps 0 to 2 go to onNext with
                // the mapped result.
                case 27: {
                    switch (msg.arg1) {
                        case 0: {
                            if (msg.arg2 == 0) {
                                return;
                            }
                            break;
                        }
                        case 1: {
                            switch (msg.arg2) {
                                case 0:
                                case 1: {
                                    return;
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (msg.arg2 == 0) {
                                dispatcher.deviceListener.onPrevious();
                                return;
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    dispatcher.deviceListener.onNext(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // Step 0 success rebuilds the item lists of slots 0 to 3 from one frame list and
                // then calls onDisable. A failure calls onHide with the mapped result.
                case 17: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            dispatcher.applyAllFrames(((MessagePayload) msg.obj).frames);
                            dispatcher.focusListener.onDisable();
                            return;
                        }
                        dispatcher.focusListener.onHide(dispatcher.mapCodeToResult(msg.arg2));
                    }
                    break;
                }
                // Step 0 success stores the per-slot boolean states and then calls onHide. A
                // failure calls onFocus with the mapped result.
                case 18: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            dispatcher.applyBooleanStates(((MessagePayload) msg.obj).allSlots);
                            dispatcher.focusListener.onHide();
                            return;
                        }
                        dispatcher.focusListener.onFocus(dispatcher.mapCodeToResult(msg.arg2));
                    }
                    break;
                }
                // Step 0 success rebuilds slots 0 to 3 and then calls onFocus. A failure calls
                // onShow with the mapped result.
                case 19: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            dispatcher.applyAllFrames(((MessagePayload) msg.obj).frames);
                            dispatcher.focusListener.onFocus();
                            return;
                        }
                        dispatcher.focusListener.onShow(dispatcher.mapCodeToResult(msg.arg2));
                    }
                    break;
                }
                // Each successful step 0 to 3 stores one byte of a 32-bit user value, and only
                // step 3 assembles and publishes it. A nonzero code from any step goes to onClose
                // with the mapped result, while successful steps outside 0 to 3 are ignored.
                case 36: {
                    if (msg.arg2 == 0) {
                        switch (msg.arg1) {
                            case 0: {
                                dispatcher.counters[0] = ((MessagePayload) msg.obj).value;
                                return;
                            }
                            case 1: {
                                dispatcher.counters[1] = ((MessagePayload) msg.obj).value;
                                return;
                            }
                            case 2: {
                                dispatcher.counters[2] = ((MessagePayload) msg.obj).value;
                                return;
                            }
                            case 3: {
                                dispatcher.counters[3] = ((MessagePayload) msg.obj).value;
                                // Little-endian: counters[0] is the lowest byte
                                int low = (dispatcher.counters[2] & 0xff);
                                // With counters of 0x11, 0x22, 0x33 and 0x44, upper16 is 0x4433,
                                // upper24 is 0x443322 and userValue is 0x44332211. A counters[3]
                                // of 0x80 or more makes the result a negative int.
                                int upper16 = ((dispatcher.counters[3] & 0xff) << 8) + low;
                                int upper24 = ((upper16 << 8) + (dispatcher.counters[1] & 0xff));
                                int userValue = ((upper24 << 8) + (dispatcher.counters[0] & 0xff));
                                AppState.getInstance().setUserValue(userValue);
                                dispatcher.modeListener.onClose();
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    dispatcher.modeListener.onClose(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // Message kind 37 is received and deliberately ignored.
                case 37: {
                    break;
                }
                // Steps 0 to 4 end silently on success. Step 5 success calls onOpen. Failures of
                // steps 0 to 5 go to onUpdate with the mapped result, and any other step returns.
                case 29: {
                    switch (msg.arg1) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4: {
                            if (msg.arg2 == 0) {
                                return;
                            }
                            break;
                        }
                        case 5: {
                            if (msg.arg2 == 0) {
                                dispatcher.modeListener.onOpen();
                                return;
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    dispatcher.modeListener.onUpdate(dispatcher.mapCodeToResult(msg.arg2));
                    break;
                }
                // Step 0 success decodes the device mode byte into AppState and then calls
                // onUpdate. A failure calls the onOpen overload with the mapped result.
                case 28: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            dispatcher.applyDeviceMode(((MessagePayload) msg.obj).value);
                            dispatcher.modeListener.onUpdate();
                            return;
                        }
                        dispatcher.modeListener.onOpen(dispatcher.mapCodeToResult(msg.arg2));
                    }
                    break;
                }
                // In step 0 only a failure is reported, through onAdjust. Step 1 success rebuilds
                // the current page's items and calls onMove, while a failure calls onSelect with
                // the mapped result. Other steps do nothing.
                case 20: {
                    switch (msg.arg1) {
                        case 0: {
                            if (msg.arg2 == 0) {
                                return;
                            }
                            dispatcher.viewListener.onAdjust(dispatcher.mapCodeToResult(msg.arg2));
                            return;
                        }
                        case 1: {
                            if (msg.arg2 == 0) {
                                dispatcher.applyFramesForIndex(((MessagePayload) msg.obj).frames, AppState.getInstance().getUserInfo().getTotalPages());
                                dispatcher.viewListener.onMove();
                                return;
                            }
                            dispatcher.viewListener.onSelect(dispatcher.mapCodeToResult(msg.arg2));
                        }
                    }
                    break;
                }
                // Step 0 only. Code 0 calls onSetMode and code 10 calls onAdjust. Code 6 stops the
                // session's current round before reporting. Any other code carries a typed data
                // block whose kind is given by arg2 itself.
                case 21: {
                    if (msg.arg1 == 0) {
                        switch (msg.arg2) {
                            case 0: {
                                dispatcher.viewListener.onSetMode();
                                return;
                            }
                            case 10: {
                                dispatcher.viewListener.onAdjust();
                                return;
                            }
                            case 6: {
                                // Stops the round before the view is told, so the view's reaction
                                // runs with the round already stopped. mapCodeToResult(6) passes 1
                                // to onSelect.
                                dispatcher.session.stopRound();
                                dispatcher.viewListener.onSelect(dispatcher.mapCodeToResult(msg.arg2));
                                break;
                            }
                            default: {
                                // The payload is read before arg2 is inspected, so msg.obj must be
                                // a MessagePayload for every code in this branch, including 17, 18
                                // and codes not listed, which do nothing else.
                                int code = ((MessagePayload) msg.obj).code;
                                int slot = ((MessagePayload) msg.obj).slot;
                                int extra = ((MessagePayload) msg.obj).extra;
                                switch (msg.arg2) {
                                    case 11: {
                                        dispatcher.applyOptionFlags(((MessagePayload) msg.obj).optionData, slot, code);
                                        dispatcher.viewListener.onSelect(slot, code);
                                        break;
                                    }
                                    case 12: {
                                        dispatcher.applyExtraFlags(((MessagePayload) msg.obj).extraData, slot, code);
                                        dispatcher.viewListener.onScroll(slot, code);
                                        break;
                                    }
                                    case 13:
                                        dispatcher.applyExtendedFields(((MessagePayload) msg.obj).extendedData, slot, code);
                                        dispatcher.viewListener.onResize(slot, code);
                                        break;
                                    case 15: {
                                        // Only this decoder receives the payload's extra value;
                                        // dispatchFrame uses it to skip one frame variant.
                                        dispatcher.dispatchFrame(((MessagePayload) msg.obj).frameData, slot, code, extra);
                                        dispatcher.viewListener.onSetMode(slot, code);
                                        break;
                                    }
                                    case 14: {
                                        dispatcher.applyUnitData(((MessagePayload) msg.obj).unitData, slot, code);
                                        dispatcher.viewListener.onAdjust(slot, code);
                                        break;
                                    }
                                    case 16: {
                                        dispatcher.applyKeyFlags(((MessagePayload) msg.obj).keyData, slot, code);
                                        dispatcher.viewListener.onZoom(slot, code);
                                        break;
                                    }
                                    case 17:
                                    case 18:
                                        break;
                                    case 19: {
                                        dispatcher.applyWriteFlags(((MessagePayload) msg.obj).writeData, slot, code);
                                        dispatcher.viewListener.onRotate(slot, code);
                                        break;
                                    }
                                    case 22: {
                                        // Reads the payload's unitData, the same field as code 14,
                                        // but decodes it into tableB rather than tableA.
                                        dispatcher.applyPackedCodes(((MessagePayload) msg.obj).unitData, slot, code);
                                        dispatcher.viewListener.onMove(slot, code);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                case 22: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            dispatcher.viewListener.onSelect();
                            return;
                        }
                        dispatcher.viewListener.onSetMode(dispatcher.mapCodeToResult(msg.arg2));
                    }
                    break;
                }
                // Posted locally by postStatusMessage, so the tick callback runs on the handler's
                // thread rather than on the caller's.
                case 30: {
                    dispatcher.tickListener.onTick();
                    break;
                }
                // Step 0 reports success through onSave and failure through onScan. Step 1 matches
                // case 31: success stores and forwards the status and calls onSetTimer, and
                // failure calls onPrevious.
                case 42: {
                    switch (msg.arg1) {
                        case 0: {
                            if (msg.arg2 == 0) {
                                dispatcher.deviceListener.onSave();
                                return;
                            }
                            dispatcher.deviceListener.onScan(dispatcher.mapCodeToResult(msg.arg2));
                            return;
                        }
                        case 1: {
                            if (msg.arg2 == 0) {
                                dispatcher.lastStatus = null;
                                dispatcher.lastStatus = ((MessagePayload) msg.obj).statusData;
                                dispatcher.sendAllSlots(dispatcher.lastStatus);
                                dispatcher.deviceListener.onSetTimer();
                                return;
                            }
                            dispatcher.deviceListener.onPrevious(dispatcher.mapCodeToResult(msg.arg2));
                            break;
                        }
                    }
                    break;
                }
                // Step 0 success only. The combined frame list is split by its first column into
                // slots 0 to 3, and each slot's item list is rebuilt. Then the optional idle
                // listener is told. Failures are dropped.
                case 40: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            ArrayList<int[]> frames = ((MessagePayload) msg.obj).frames;
                            // Filtering by column 0 before each call passes applyFramesForIndex
                            // only frames for that slot. For example, a frame whose first column
                            // is 2 reaches only the third call.
                            dispatcher.applyFramesForIndex(dispatcher.filterFramesByIndex(frames, 0, 0), 0);
                            dispatcher.applyFramesForIndex(dispatcher.filterFramesByIndex(frames, 0, 1), 1);
                            dispatcher.applyFramesForIndex(dispatcher.filterFramesByIndex(frames, 0, 2), 2);
                            dispatcher.applyFramesForIndex(dispatcher.filterFramesByIndex(frames, 0, 3), 3);
                            if (dispatcher.idleListener != null) {
                                dispatcher.idleListener.onIdle();
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Collect the frames whose value at the given column equals the given kind.
     */
    private ArrayList<int[]> filterFramesByIndex(ArrayList<int[]> frames, int index, int kind) {
        // A frame too short to have the requested column is skipped rather than causing an
        // exception. The result holds the same array references as the input list.
        ArrayList<int[]> result = new ArrayList<int[]>();
        for (int[] frame : frames) {
            if (index < frame.length && frame[index] == kind) {
                result.add(frame);
            }
        }
        return result;
    }

    /**
     * Apply command frame (subcommand 0) data.
     */
    private void applyCommandFrame(int index, int[] raw, int slot, int code) {
        // dispatchFrame passes values[4] and values[5] here. Indexes 1 and 2 are accepted but
        // change nothing, index 3 decodes write flags and any other index is ignored.
        switch (index) {
            case 1:
            case 2:
                break;
            case 3: {
                applyWriteFlags(raw, slot, code);
                break;
            }
        }
    }

    /**
     * Apply status frame (subcommand 4) data.
     */
    private void applyStatusFields(int[] raw, int slot, int code) {
        // The unit is matched by part count through findSlot, and nothing changes when it is
        // absent or raw is null. raw must hold at least six entries.
        UnitInfo localInfo = findSlot(slot, code);
        if (localInfo == null) {
            return;
        }

        if (raw == null) {
            return;
        }

        localInfo.setLengthD(raw[0]);
        localInfo.setCodeE(raw[1]);
        localInfo.ignoreValue(raw[2]);
        // Only the low five bits of raw[3] are kept. In raw[4], bits 0 to 3 are single flags and
        // bits 4 and 5 form a two-bit count. For example, 0x35 sets bits 0 and 2 and gives a count
        // of 3.
        localInfo.setCodeF(raw[3] & 0x1F);
        localInfo.ignoreFlag((raw[4] & 0x01) == 0x01);
        localInfo.setFeature60((raw[4] & 0x02) == 0x02);
        localInfo.setFeature61((raw[4] & 0x04) == 0x04);
        localInfo.setFeature62((raw[4] & 0x08) == 0x08);
        localInfo.setCountJ((raw[4] >> 4) & 3);
        localInfo.reserveCount(raw[5]);
    }

    /**
     * values[0] selects the frame type, values[1] selects a variant within it, and the data starts
     * at values[2]. Frames with fewer than three entries, or for a unit not found by part count,
     * are ignored.
     */
    private void dispatchFrame(int[] values, int slot, int code, int extra) {
        int index;
        int stateCode;

        UnitInfo info = findSlot(slot, code);
        if (info == null) {
            return;
        }

        if (values == null) {
            return;
        }

        if (values.length < 3) {
            return;
        }

        stateCode = values[0];
        index = values[1];

        // Arrays.copyOfRange pads with zeros when the frame is shorter than the end of the range.
        // For example, a 5-entry type 4 frame gives applyStatusFields three real values followed
        // by three zeros.
        switch (stateCode) {
            case 0: {
                applyCommandFrame(index, Arrays.copyOfRange(values, 4, 6), slot, code);
                break;
            }
            case 1: {
                // Applies only to code 12 with index 16 or 17. The six values copied from position
                // 2 need a frame of at least eight entries. Index 16 stores min values and 17
                // stores max values, and applySlotStatus then recomputes flags from the stored min
                // values.
                if (code != 12 || (index != 16 && index != 17)) {
                    break;
                }
                DataStore store = AppState.getInstance().getUserInfo();
                int[] motionTargets = new int[6];
                System.arraycopy(values, 2, motionTargets, 0, motionTargets.length);
                if (index == 16) {
                    store.setMinValues(slot, motionTargets);
                } else {
                    store.setMaxValues(slot, motionTargets);
                }
                applySlotStatus(slot);
                break;
            }
            case 3: {
                // Variant 1 is skipped when the message's extra value is 3. Variant 2 is decoded
                // whatever extra is.
                if (index == 1) {
                    if (extra != 3) {
                        applyModeFlags(Arrays.copyOfRange(values, 2, 4), slot, code);
                    }
                } else if (index == 2) {
                    applyFlagBytes(Arrays.copyOfRange(values, 2, 4), slot, code);
                }
                break;
            }
            case 4: {
                if (index == 0) {
                    applyStatusFields(Arrays.copyOfRange(values, 2, 8), slot, code);
                }
                break;
            }
            case 5: {
                if (index == 0) {
                    applyModeBits(Arrays.copyOfRange(values, 2, 4), slot, code);
                }
                break;
            }
            // Type 6 variants 1, 2 and 5 each decode six values starting at position 2. Other
            // variants of type 6, and frame types not listed, are ignored.
            case 6: {
                if (index == 1) {
                    applyMeasureData(Arrays.copyOfRange(values, 2, 8), slot, code);
                } else if (index == 2) {
                    applyErrorFlags(Arrays.copyOfRange(values, 2, 8), slot, code);
                } else if (index == 5) {
                    applyCounterFields(Arrays.copyOfRange(values, 2, 8), slot, code);
                }
                break;
            }
        }
    }

    /**
     * Apply grid type C data to the unit's table.
     */
    private void applyGridTypeC(int[] values, UnitInfo unit) {
        // Clears the unit's 6 by 12 table in place and then fills only rows 0 and 1, columns 0 to
        // 7, from values[0] and values[1], highest bit first. For example, 0x81 sets columns 0 and
        // 7. values must hold at least two entries.
        HtLogger.logMethod();

        int[][] grid = unit.getTableA();
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 12; j++) {
                grid[i][j] = 0;
            }
        }
        grid[0][7]  = (values[0] & 0x01) != 0 ? 1 : 0;
        grid[0][6]  = (values[0] & 0x02) != 0 ? 1 : 0;
        grid[0][5]  = (values[0] & 0x04) != 0 ? 1 : 0;
        grid[0][4]  = (values[0] & 0x08) != 0 ? 1 : 0;
        grid[0][3]  = (values[0] & 0x10) != 0 ? 1 : 0;
        grid[0][2]  = (values[0] & 0x20) != 0 ? 1 : 0;
        grid[0][1]  = (values[0] & 0x40) != 0 ? 1 : 0;
        grid[0][0]  = (values[0] & 0x80) != 0 ? 1 : 0;
        grid[1][7]  = (values[1] & 0x01) != 0 ? 1 : 0;
        grid[1][6]  = (values[1] & 0x02) != 0 ? 1 : 0;
        grid[1][5]  = (values[1] & 0x04) != 0 ? 1 : 0;
        grid[1][4]  = (values[1] & 0x08) != 0 ? 1 : 0;
        grid[1][3]  = (values[1] & 0x10) != 0 ? 1 : 0;
        grid[1][2]  = (values[1] & 0x20) != 0 ? 1 : 0;
        grid[1][1]  = (values[1] & 0x40) != 0 ? 1 : 0;
        grid[1][0]  = (values[1] & 0x80) != 0 ? 1 : 0;
        // The array passed back is the same one getTableA returned, so the edits above have
        // already changed it.
        unit.setTableA(grid);
    }

    /**
     * Apply grid type D data to the unit's table.
     */
    private void applyGridTypeD(int[] values, UnitInfo unit) {
        HtLogger.logMethod();

        // Decodes at most five rows, even though six rows are cleared below.
        int dimX = values.length;
        int[][] grid = unit.getTableA();

        if (dimX > 5) {
            dimX = 5;
        }

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 12; j++) {
                grid[i][j] = 0;
            }
        }

        // Each value fills columns 0 to 5 from bits 0x40 down to 0x02, and its bits 0x01 and 0x80
        // are not used. For example, 0x42 sets columns 0 and 5.
        for (int i = 0; i < dimX; i++) {
            grid[i][5] = (values[i] & 0x02) != 0 ? 1 : 0;
            grid[i][4] = (values[i] & 0x04) != 0 ? 1 : 0;
            grid[i][3] = (values[i] & 0x08) != 0 ? 1 : 0;
            grid[i][2] = (values[i] & 0x10) != 0 ? 1 : 0;
            grid[i][1] = (values[i] & 0x20) != 0 ? 1 : 0;
            grid[i][0] = (values[i] & 0x40) != 0 ? 1 : 0;
        }
        unit.setTableA(grid);
    }

    /**
     * Apply grid type E data to the unit's table.
     */
    private void applyGridTypeE(int[] values, UnitInfo unit) {
        HtLogger.logMethod();

        int index;
        int[][] grid = unit.getTableA();

        // Changes nothing unless the table has exactly six rows and exactly twelve values arrive,
        // two per row.
        if (grid.length != 6) {
            return;
        }

        if (values.length != 12) {
            return;
        }

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 12; j++) {
                grid[i][j] = 0;
            }
        }

        // Row i takes values[2i] into columns 11 to 4, with bit 0x01 going to column 11, and the
        // low nibble of values[2i+1] into columns 3 to 0. For example, values[3] = 0x08 sets row
        // 1, column 0.
        for (int i = 0; i < grid.length; i++) {
            index = i * 2;
            grid[i][11] = (values[index] & 0x01) != 0 ? 1 : 0;
            grid[i][10] = (values[index] & 0x02) != 0 ? 1 : 0;
            grid[i][9]  = (values[index] & 0x04) != 0 ? 1 : 0;
            grid[i][8]  = (values[index] & 0x08) != 0 ? 1 : 0;
            grid[i][7]  = (values[index] & 0x10) != 0 ? 1 : 0;
            grid[i][6]  = (values[index] & 0x20) != 0 ? 1 : 0;
            grid[i][5]  = (values[index] & 0x40) != 0 ? 1 : 0;
            grid[i][4]  = (values[index] & 0x80) != 0 ? 1 : 0;
            grid[i][3]  = (values[index + 1] & 0x01) != 0 ? 1 : 0;
            grid[i][2]  = (values[index + 1] & 0x02) != 0 ? 1 : 0;
            grid[i][1]  = (values[index + 1] & 0x04) != 0 ? 1 : 0;
            grid[i][0]  = (values[index + 1] & 0x08) != 0 ? 1 : 0;
        }
        unit.setTableA(grid);
    }

    /**
     * Apply extended flags (subcommand 13) data.
     */
    private void applyExtendedFields(int[] raw, int slot, int code) {
        UnitInfo unitInfo = findSlot(slot, code);
        if (unitInfo == null) {
            return;
        }

        if (raw == null) {
            return;
        }

        // The first two bytes form a big-endian index: 0x01 followed by 0x02 gives 258.
        unitInfo.setExtraIndexA(raw[0] << 8 | raw[1]);
        unitInfo.setKindA((byte) raw[2]);
        // raw[3] is split into a low nibble, a two-bit field in bits 4 and 5, and two flags in
        // bits 6 and 7. raw[4] is split into two nibbles.
        unitInfo.setKindB((byte) (raw[3] & 0xF));
        unitInfo.setKindC((byte) ((raw[3] & 0x30) >> 4));
        unitInfo.setFeature40((raw[3] & 0x40) != 0);
        unitInfo.setFeature41((raw[3] & 0x80) != 0);
        unitInfo.setKindD((byte) (raw[4] & 0xF));
        unitInfo.setKindE((byte) ((raw[4] & 0xF0) >> 4));
        // raw[5] and raw[6] map bit by bit, lowest bit first, onto sixteen consecutive features,
        // 42 to 57.
        unitInfo.setFeature42((raw[5] & 0x01) != 0);
        unitInfo.setFeature43((raw[5] & 0x02) != 0);
        unitInfo.setFeature44((raw[5] & 0x04) != 0);
        unitInfo.setFeature45((raw[5] & 0x08) != 0);
        unitInfo.setFeature46((raw[5] & 0x10) != 0);
        unitInfo.setFeature47((raw[5] & 0x20) != 0);
        unitInfo.setFeature48((raw[5] & 0x40) != 0);
        unitInfo.setFeature49((raw[5] & 0x80) != 0);
        unitInfo.setFeature50((raw[6] & 0x01) != 0);
        unitInfo.setFeature51((raw[6] & 0x02) != 0);
        unitInfo.setFeature52((raw[6] & 0x04) != 0);
        unitInfo.setFeature53((raw[6] & 0x08) != 0);
        unitInfo.setFeature54((raw[6] & 0x10) != 0);
        unitInfo.setFeature55((raw[6] & 0x20) != 0);
        unitInfo.setFeature56((raw[6] & 0x40) != 0);
        unitInfo.setFeature57((raw[6] & 0x80) != 0);
        // From raw[7], only bits 1 to 5 are read: one flag, a two-bit value from bits 2 and 3, and
        // two more flags. Bit 0 is not used. raw must hold at least eight entries.
        unitInfo.ignoreFlagS((raw[7] & 0x02) != 0);
        unitInfo.ignoreByte((byte) ((raw[7] & 0x0C) >> 2));
        unitInfo.setFeature58((raw[7] & 0x10) >> 4 != 0);
        unitInfo.setFeature59((raw[7] & 0x20) >> 4 != 0);
    }

    /**
     * Apply extra flags (subcommand 12) data.
     */
    private void applyExtraFlags(int[] raw, int slot, int code) {
        UnitInfo unitInfo = findSlot(slot, code);
        if (unitInfo == null) {
            return;
        }

        if (raw == null) {
            return;
        }

        // Two bytes map lowest bit first onto features 24 to 39. For example, raw[1] = 0x01 sets
        // feature 32.
        unitInfo.setFeature24((raw[0] & 0x01) != 0);
        unitInfo.setFeature25((raw[0] & 0x02) != 0);
        unitInfo.setFeature26((raw[0] & 0x04) != 0);
        unitInfo.setFeature27((raw[0] & 0x08) != 0);
        unitInfo.setFeature28((raw[0] & 0x10) != 0);
        unitInfo.setFeature29((raw[0] & 0x20) != 0);
        unitInfo.setFeature30((raw[0] & 0x40) != 0);
        unitInfo.setFeature31((raw[0] & 0x80) != 0);
        unitInfo.setFeature32((raw[1] & 0x01) != 0);
        unitInfo.setFeature33((raw[1] & 0x02) != 0);
        unitInfo.setFeature34((raw[1] & 0x04) != 0);
        unitInfo.setFeature35((raw[1] & 0x08) != 0);
        unitInfo.setFeature36((raw[1] & 0x10) != 0);
        unitInfo.setFeature37((raw[1] & 0x20) != 0);
        unitInfo.setFeature38((raw[1] & 0x40) != 0);
        unitInfo.setFeature39((raw[1] & 0x80) != 0);
    }

    /**
     * Apply option flags (subcommand 11) data.
     */
    private void applyOptionFlags(int[] raw, int slot, int code) {
        HtLogger.logMethod();

        UnitInfo unitInfo = findSlot(slot, code);
        if (unitInfo == null) {
            return;
        }

        // raw is not checked for null here and must hold at least one entry. Bit 0x01 maps to
        // feature 16 and bit 0x80 to feature 23.
        unitInfo.setFeature16((raw[0] & 0x01) != 0);
        unitInfo.setFeature17((raw[0] & 0x02) != 0);
        unitInfo.setFeature18((raw[0] & 0x04) != 0);
        unitInfo.setFeature19((raw[0] & 0x08) != 0);
        unitInfo.setFeature20((raw[0] & 0x10) != 0);
        unitInfo.setFeature21((raw[0] & 0x20) != 0);
        unitInfo.setFeature22((raw[0] & 0x40) != 0);
        unitInfo.setFeature23((raw[0] & 0x80) != 0);
    }

    /**
     * Apply grid type B data to the unit's table.
     */
    private void applyGridTypeB(int[] values, UnitInfo unit) {
        HtLogger.logMethod();

        int dimX = values.length;
        int[][] grid = unit.getTableA();

        // Decodes at most six rows. Every value is still logged, including any beyond the sixth.
        if (dimX > 6) {
            dimX = 6;
        }

        for (int k = 0; k < 6; k++) {
            for (int l = 0; l < 12; l++) {
                grid[k][l] = 0;
            }
        }

        StringBuilder b = new StringBuilder();
        for (int k : values) {
            b.append(k);
            b.append(", ");
        }
        HtLogger.logData("sb:" + b.toString());

        // Twelve columns come from eight bits: bits 0x01, 0x02, 0x40 and 0x80 each fill two
        // columns, and the other four bits fill one each. For example, 0x81 sets columns 0, 1, 10
        // and 11.
        for (int i = 0; i < dimX; i++) {
            grid[i][11] = ((values[i] & 0x01) != 0 ? 1 : 0);
            grid[i][10] = ((values[i] & 0x01) != 0 ? 1 : 0);
            grid[i][9]  = ((values[i] & 0x02) != 0 ? 1 : 0);
            grid[i][8]  = ((values[i] & 0x02) != 0 ? 1 : 0);
            grid[i][7]  = ((values[i] & 0x04) != 0 ? 1 : 0);
            grid[i][6]  = ((values[i] & 0x08) != 0 ? 1 : 0);
            grid[i][5]  = ((values[i] & 0x10) != 0 ? 1 : 0);
            grid[i][4]  = ((values[i] & 0x20) != 0 ? 1 : 0);
            grid[i][3]  = ((values[i] & 0x40) != 0 ? 1 : 0);
            grid[i][2]  = ((values[i] & 0x40) != 0 ? 1 : 0);
            grid[i][1]  = ((values[i] & 0x80) != 0 ? 1 : 0);
            grid[i][0]  = ((values[i] & 0x80) != 0 ? 1 : 0);
        }
        unit.setTableA(grid);
    }

    /**
     * Apply grid type A data to the unit's table.
     */
    private void applyGridTypeA(int[] values, UnitInfo unit) {
        HtLogger.logMethod();

        int[][] grid = unit.getTableA();
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 12; j++) {
                grid[i][j] = 0;
            }
        }

        // In row 0, columns 0 and 8 stay zero and the mask 0x18 sets column 4 when either bit 3 or
        // bit 4 is set. In row 1 the same mask fills columns 3 to 5, so 0x08 sets all three.
        grid[0][8]  = 0;
        grid[0][7]  = ((values[0] & 0x01) != 0 ? 1 : 0);
        grid[0][6]  = ((values[0] & 0x02) != 0 ? 1 : 0);
        grid[0][5]  = ((values[0] & 0x04) != 0 ? 1 : 0);
        grid[0][4]  = ((values[0] & 0x18) != 0 ? 1 : 0);
        grid[0][3]  = ((values[0] & 0x20) != 0 ? 1 : 0);
        grid[0][2]  = ((values[0] & 0x40) != 0 ? 1 : 0);
        grid[0][1]  = ((values[0] & 0x80) != 0 ? 1 : 0);
        grid[0][0]  = 0;
        grid[1][8]  = ((values[1] & 0x01) != 0 ? 1 : 0);
        grid[1][7]  = ((values[1] & 0x02) != 0 ? 1 : 0);
        grid[1][6]  = ((values[1] & 0x04) != 0 ? 1 : 0);
        grid[1][5]  = ((values[1] & 0x18) != 0 ? 1 : 0);
        grid[1][4]  = ((values[1] & 0x18) != 0 ? 1 : 0);
        grid[1][3]  = ((values[1] & 0x18) != 0 ? 1 : 0);
        grid[1][2]  = ((values[1] & 0x20) != 0 ? 1 : 0);
        grid[1][1]  = ((values[1] & 0x40) != 0 ? 1 : 0);
        grid[1][0]  = ((values[1] & 0x80) != 0 ? 1 : 0);
        unit.setTableA(grid);
    }

    /**
     * Unpack bit-packed values into the unit's raw bytes.
     */
    private void applyPackedValues(int[] values, UnitInfo unitInfo) {
        HtLogger.logMethod();

        // Does nothing unless the unit reports a valid level, its raw buffer holds at least
        // getUnitArea bytes, and byteCount matches the number of received values exactly.
        if (!unitInfo.hasValidLevel()) {
            return;
        }
        byte[] targetArray = unitInfo.getRawBytes();
        int depth = unitInfo.getDepth();
        int total = unitInfo.getUnitArea();
        int mask = Toaster.lowBitsMask(depth);

        if (targetArray.length < total) {
            return;
        }

        if (unitInfo.byteCount() != values.length) {
            return;
        }

        int pointer = 0;
        int offset = 0;

        // The buffer is cleared first, so elements beyond total end up as zero and not as stale
        // data.
        Arrays.fill(targetArray, (byte) 0x00);

        // Element i starts at bit i times depth of the packed stream, lowest bit first. With a
        // depth of 3, element 2 starts at bit 6 of byte 0. Because 6 plus 3 exceeds 8, its
        // remaining bit is taken from bit 0 of byte 1 and placed above the two bits read from byte
        // 0.
        for (int i = 0; i < total; i++) {
            offset = i * depth;
            pointer = offset / 8;
            offset = offset % 8;

            int value = (values[pointer] >> offset) & mask;
            int leftover = offset + depth;

            if (leftover > 8) {
                leftover = leftover - 8;
                pointer += 1;
                value = value | ((values[pointer] & Toaster.lowBitsMask(leftover)) << (depth - leftover));
            }
            targetArray[i] = (byte) (value & 0xFF);
        }
        unitInfo.setRawBytes(targetArray);
    }

    /**
     * Apply two-bit values to unit data grid.
     */
    private void applyPackedBytes(int[] values, UnitInfo unit) {
        HtLogger.logMethod();

        // Decodes at most six rows and logs every value first.
        int dimX = values.length;
        int[][] grid = unit.getTableA();

        if (dimX > 6) {
            dimX = 6;
        }

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 12; j++) {
                grid[i][j] = 0;
            }
        }

        StringBuilder b = new StringBuilder();
        for (int k : values) {
            b.append(k);
            b.append(", ");
        }

        HtLogger.logData("sb:" + b.toString());

        // Bits 0x02 to 0x40 each fill two adjacent columns: 0x02 fills columns 10 and 11, and 0x40
        // fills columns 0 and 1. Bits 0x01 and 0x80 are ignored.
        for (int i = 0; i < dimX; i++) {
            grid[i][11] = ((values[i] & 0x02) != 0 ? 1 : 0);
            grid[i][10] = ((values[i] & 0x02) != 0 ? 1 : 0);
            grid[i][9]  = ((values[i] & 0x04) != 0 ? 1 : 0);
            grid[i][8]  = ((values[i] & 0x04) != 0 ? 1 : 0);
            grid[i][7]  = ((values[i] & 0x08) != 0 ? 1 : 0);
            grid[i][6]  = ((values[i] & 0x08) != 0 ? 1 : 0);
            grid[i][5]  = ((values[i] & 0x10) != 0 ? 1 : 0);
            grid[i][4]  = ((values[i] & 0x10) != 0 ? 1 : 0);
            grid[i][3]  = ((values[i] & 0x20) != 0 ? 1 : 0);
            grid[i][2]  = ((values[i] & 0x20) != 0 ? 1 : 0);
            grid[i][1]  = ((values[i] & 0x40) != 0 ? 1 : 0);
            grid[i][0]  = ((values[i] & 0x40) != 0 ? 1 : 0);
        }
        unit.setTableA(grid);
    }

    /**
     * Apply the six step values of a measure frame.
     */
    private void applyMeasureData(int[] values, int slot, int code) {
        UnitInfo unitInfo = findSlot(slot, code);
        if (unitInfo == null) {
            return;
        }

        if (values == null) {
            return;
        }

        // dispatchFrame passes entries 2 to 7 of a type 6, variant 1 frame, so each step here is
        // one value of that frame.
        unitInfo.setStepA(values[0]);
        unitInfo.setStepB(values[1]);
        unitInfo.setStepC(values[2]);
        unitInfo.setStepD(values[3]);
        unitInfo.setStepE(values[4]);
        unitInfo.setStepF(values[5]);
    }

    /**
     * Apply status flags to unit list and update indexed UnitInfo list.
     *
     * @param slotId Slot id.
     */
    public void applySlotStatus(int slotId) {
        // Decodes six 16-bit words and spreads their bits over the page's units. Bit k refers to
        // part number FRAME_INDICES[k]. A set bit with no matching unit adds a placeholder to the
        // indexed list and locks the slot. The min values and offsets must already be stored for
        // slotId.
        HtLogger.logMethod();

        int indexA = 0;
        int indexB = 0;
        int indexC = 0;
        int indexD = 0;
        int indexE = 0;
        int indexF = 0;
        int tmp1 = 0;
        boolean found = false;
        boolean bA = false;
        boolean bB = false;
        boolean bC = false;
        boolean bD = false;
        boolean bE = false;
        boolean bF = false;
        boolean notHide = true;
        boolean lockSlot = false;
        DataStore store = AppState.getInstance().getUserInfo();
        int[] cmd = store.getMinValues(slotId);
        int[] payload = store.getOffsets(slotId);

        // Each word is taken low byte first: cmd[0] = 0x05 and cmd[1] = 0x01 give 0x0105. The
        // masks keep every word within 16 bits.
        indexA = (((cmd[1] << 8) & 0xFF00) | (cmd[0] & 0x00FF));
        indexB = (((cmd[3] << 8) & 0xFF00) | (cmd[2] & 0x00FF));
        indexC = (((cmd[5] << 8) & 0xFF00) | (cmd[4] & 0x00FF));
        indexD = (((payload[1] << 8) & 0xFF00) | (payload[0] & 0x00FF));
        indexE = (((payload[3] << 8) & 0xFF00) | (payload[2] & 0x00FF));
        indexF = (((payload[5] << 8) & 0xFF00) | (payload[4] & 0x00FF));
        // The value passed to setHidden is true when either word A or word D has any bit set.
        notHide = indexA != 0 || indexD != 0;
        store.setHidden(slotId, notHide);
        ArrayList<UnitInfo> active = store.getItems(slotId);
        ArrayList<UnitInfo> idx = store.getIndexedItems(slotId);
        // The indexed list is cleared before the loop, so repeated calls rebuild the placeholders
        // instead of adding to them.
        idx.clear();

        // FRAME_INDICES has 18 entries, but the words are only 16 bits wide. For k equal to 16 and
        // 17 (part numbers 20 and 21) every bit reads as false, so those parts never get flags set
        // and never get placeholders.
        for (int k = 0; k < FRAME_INDICES.length; k++) {
            tmp1 = 1 << k;
            bA = (tmp1 & indexA) != 0;
            bB = (tmp1 & indexB) != 0;
            bC = (tmp1 & indexC) != 0;
            bD = (tmp1 & indexD) != 0;
            bE = (tmp1 & indexE) != 0;
            bF = (tmp1 & indexF) != 0;
            found = false;
            for (UnitInfo unitInfo : active) {
                // Only the first active unit with this part number receives the six bits, because
                // the search stops at the first match.
                if (FRAME_INDICES[k] == unitInfo.getPartCount()) {
                    found = true;
                    unitInfo.setEnabledFlagA(bA);
                    unitInfo.setFeature77Flag(bD);
                    unitInfo.setFlagC(bB);
                    unitInfo.setFeature3Flag(bE);
                    unitInfo.setFeature4Flag(bC);
                    unitInfo.setFeature5Flag(bF);
                    break;
                }
            }

            // A placeholder is added only for bits in words A or D. For example, bit 13 of word A
            // with no unit of part 16 adds a part-16 placeholder marked as skipped, with code 0.
            if (!found && (bA || bD)) {
                UnitInfo vtmp = new UnitInfo();
                vtmp.setExtraCounter(slotId);
                vtmp.setPartCount(FRAME_INDICES[k]);
                vtmp.setCode(0);
                vtmp.setSkippedFlag(true);
                idx.add(vtmp);
                lockSlot = true;
            }
        }

        store.setLocked(slotId, lockSlot);

        boolean anyA = indexA != 0;
        boolean anyD = indexD != 0;
        boolean anyB = indexB != 0;
        boolean anyE = indexE != 0;
        boolean anyC = indexC != 0;
        boolean anyF = indexF != 0;

        // After the per-bit pass, every active unit also gets six summary flags, each true when
        // the corresponding word is nonzero.
        for (UnitInfo unitInfo : active) {
            unitInfo.setAFlag(anyA);
            unitInfo.setFlagG(anyD);
            unitInfo.setBFlag(anyB);
            unitInfo.setFlagF(anyE);
            unitInfo.setCFlag(anyC);
            unitInfo.setFlagE(anyF);
        }
    }

    /**
     * Mark units of kind 2 whose part number is also used by another unit of the page.
     */
    private void refreshSlotFlags(int pageIndex) {
        HtLogger.logMethod();

        DataStore store = AppState.getInstance().getUserInfo();
        ArrayList<UnitInfo> units = store.getItems(pageIndex);

        // The failed and skipped flags are reset first, so a page with no kind-2 duplicates ends
        // up with both flags false.
        store.setFailed(pageIndex, false);
        store.setSkipped(pageIndex, false);

        boolean hideSlot = false;

        // For example, take units A (kind 2, part 5), B (marked, part 3) and C (part 5). Scanning
        // from A passes B, which sets hideSlot, and then finds C with the same part, which flags A
        // and marks the page failed. Marked units after the matching unit are not checked.
        for (int i = 0; i < units.size(); i++) {
            UnitInfo current = units.get(i);
            current.setEnabledFlag(false);
            if (current.getKind() == 2) {
                for (int j = 0; j < units.size(); j++) {
                    if (i == j) {
                        continue;
                    }
                    UnitInfo other = units.get(j);
                    if (current.getPartCount() == other.getPartCount()) {
                        current.setEnabledFlag(true);
                        store.setFailed(pageIndex, true);
                        break;
                    }
                    if (other.isMarkedFlag()) {
                        hideSlot = true;
                    }
                }
            }
        }
        store.setSkipped(pageIndex, hideSlot);
    }

    /**
     * Apply mode-related flags (subcommand 1) data.
     */
    private void applyModeFlags(int[] raw, int slot, int code) {
        UnitInfo unitInfo = findSlot(slot, code);
        if (unitInfo == null) {
            return;
        }

        if (raw == null) {
            return;
        }

        // Two bytes map lowest bit first onto features 63 to 78. For example, raw[1] = 0x80 sets
        // feature 78.
        unitInfo.setFeature63((raw[0] & 0x01) == 0x01);
        unitInfo.setFeature64((raw[0] & 0x02) == 0x02);
        unitInfo.setFeature65((raw[0] & 0x04) == 0x04);
        unitInfo.setFeature66((raw[0] & 0x08) == 0x08);
        unitInfo.setFeature67((raw[0] & 0x10) == 0x10);
        unitInfo.setFeature68((raw[0] & 0x20) == 0x20);
        unitInfo.setFeature69((raw[0] & 0x40) == 0x40);
        unitInfo.setFeature70((raw[0] & 0x80) == 0x80);
        unitInfo.setFeature71((raw[1] & 0x01) == 0x01);
        unitInfo.setFeature72((raw[1] & 0x02) == 0x02);
        unitInfo.setFeature73((raw[1] & 0x04) == 0x04);
        unitInfo.setFeature74((raw[1] & 0x08) == 0x08);
        unitInfo.setFeature75((raw[1] & 0x10) == 0x10);
        unitInfo.setFeature76((raw[1] & 0x20) == 0x20);
        unitInfo.setFeature77((raw[1] & 0x40) == 0x40);
        unitInfo.setFeature78((raw[1] & 0x80) == 0x80);
    }

    /**
     * Apply status bits (subcommand 2) data.
     */
    private void applyFlagBytes(int[] raw, int slot, int code) {
        UnitInfo unitInfo = findSlot(slot, code);
        if (unitInfo == null) {
            return;
        }

        if (raw == null) {
            return;
        }

        // Only the three low bits of raw[0] and the two low bits of raw[1] are read.
        unitInfo.setFeature79((raw[0] & 0x01) == 0x01);
        unitInfo.setFeature80((raw[0] & 0x02) == 0x02);
        unitInfo.setFeature81((raw[0] & 0x04) == 0x04);
        unitInfo.setFeature82((raw[1] & 0x01) == 0x01);
        unitInfo.setFeature83((raw[1] & 0x02) == 0x02);
    }

    /**
     * Apply key flags (subcommand 16) data.
     */
    private void applyKeyFlags(int[] raw, int slot, int code) {
        UnitInfo unitInfo = findSlot(slot, code);
        if (unitInfo == null) {
            return;
        }

        if (raw == null) {
            return;
        }

        // The layout depends on code, which is also the part count that findSlot matched. Codes
        // not listed leave the unit unchanged.
        switch (code) {
            case 10:
            case 11: {
                unitInfo.ignoreToggle((raw[0] & 0x01) != 0);
                unitInfo.ignoreToggle2((raw[0] & 0x02) != 0);
                break;
            }
            case 14:
            case 15: {
                unitInfo.setFeature84((raw[0] & 0x01) != 0);
                unitInfo.setFeature85((raw[0] & 0x02) != 0);
                unitInfo.setFeature86((raw[0] & 0x04) != 0);
                unitInfo.setFeature87((raw[0] & 0x08) != 0);
                // Bits 4 and 5 form a two-bit kind: raw[0] = 0x20 gives 2.
                unitInfo.setKindF((byte) ((raw[0] & 0x30) >> 4));
                unitInfo.setFeature88((raw[0] & 0x40) != 0);
                break;
            }
            case 16:
            case 17:
            case 18: {
                // An eight-byte block carries four byte values, three bytes of flags read in
                // differing bit orders and a final byte split into two nibbles. For example,
                // raw[7] = 0x3A gives shortH 10 and shortF 3.
                if (raw.length == 8) {
                    unitInfo.setShortG((short) (raw[0] & 0xFF));
                    unitInfo.setShortC((short) (raw[1] & 0xFF));
                    unitInfo.setShortD((short) (raw[2] & 0xFF));
                    unitInfo.setShortE((short) (raw[3] & 0xFF));
                    unitInfo.setFeature90((raw[4] & 0x80) != 0);
                    unitInfo.setFeature91((raw[4] & 0x40) != 0);
                    unitInfo.setFeature92((raw[4] & 0x20) != 0);
                    unitInfo.setFeature93((raw[4] & 0x10) != 0);
                    unitInfo.setFeature94((raw[4] & 0x08) != 0);
                    unitInfo.setFeature95((raw[4] & 0x04) != 0);
                    unitInfo.setFeature96((raw[4] & 0x02) != 0);
                    unitInfo.setFeature97((raw[4] & 0x01) != 0);
                    unitInfo.setFeature98((raw[5] & 0x01) != 0);
                    unitInfo.setFeature99((raw[5] & 0x40) != 0);
                    unitInfo.setFeature100((raw[5] & 0x20) != 0);
                    unitInfo.setFeature101((raw[5] & 0x10) != 0);
                    unitInfo.setFeature102((raw[5] & 0x08) != 0);
                    unitInfo.setFeature103((raw[5] & 0x04) != 0);
                    unitInfo.setFeature104((raw[6] & 0x40) != 0);
                    unitInfo.setFeature105((raw[6] & 0x20) != 0);
                    unitInfo.setFeature106((raw[6] & 0x10) != 0);
                    unitInfo.setFeature107((raw[6] & 0x08) != 0);
                    unitInfo.setFeature108((raw[6] & 0x04) != 0);
                    unitInfo.setFeature109((raw[6] & 0x02) != 0);
                    unitInfo.setFeature110((raw[6] & 0x01) != 0);
                    unitInfo.setFeature111((raw[5] & 0x02) != 0);
                    unitInfo.setShortH((short) (raw[7] & 0x0F));
                    unitInfo.setShortF((short) ((raw[7] & 0xF0) >> 4));
                } else {
                    // Any block length other than eight is read in a short layout that needs only
                    // two bytes. For example, raw[1] = 0x05 sets feature 89 and gives byteA 2.
                    unitInfo.setShortA((short) (raw[0] & 0xFF));
                    unitInfo.setFeature89((raw[1] & 0x01) != 0);
                    unitInfo.setByteA((byte) ((raw[1] & 0x06) >> 1));
                }
                break;
            }
        }
    }

    /**
     * Apply mode bits (frame type 5) data.
     */
    private void applyModeBits(int[] raw, int slot, int code) {
        UnitInfo unitInfo = findSlot(slot, code);
        if (unitInfo == null) {
            return;
        }

        if (raw == null) {
            return;
        }

        // The bits of raw[0] do not map in feature order: bits 2 and 3 go to features 126 and 127,
        // bits 4 and 5 to 124 and 125, and bits 6 and 7 to 122 and 123.
        unitInfo.setFeature120((raw[0] & 0x01) == 0x01);
        unitInfo.setFeature121((raw[0] & 0x02) == 0x02);
        unitInfo.setFeature126((raw[0] & 0x04) == 0x04);
        unitInfo.setFeature127((raw[0] & 0x08) == 0x08);
        unitInfo.setFeature124((raw[0] & 0x10) == 0x10);
        unitInfo.setFeature125((raw[0] & 0x20) == 0x20);
        unitInfo.setFeature122((raw[0] & 0x40) == 0x40);
        unitInfo.setFeature123((raw[0] & 0x80) == 0x80);
        // applyWriteFlags also writes features 128 and 129 from the same two bits, so whichever of
        // the two decoders runs last sets them.
        unitInfo.setFeature128((raw[1] & 0x01) == 0x01);
        unitInfo.setFeature129((raw[1] & 0x02) == 0x02);
    }

    /**
     * Apply count fields (subcommand 5) data.
     */
    private void applyCounterFields(int[] raw, int slot, int code) {
        UnitInfo unitInfo = findSlot(slot, code);
        if (unitInfo == null) {
            return;
        }

        if (raw == null) {
            return;
        }

        // A two-byte count, low byte first: 0x34 followed by 0x12 gives 0x1234, which is 4660.
        // raw[3] to raw[5] are not used.
        unitInfo.setCounterN(raw[0] + (raw[1] << 8));
        unitInfo.setCounterO(raw[2]);
    }

    /**
     * Apply error flags (subcommand 2) data.
     */
    private void applyErrorFlags(int[] raw, int slot, int code) {
        UnitInfo unitInfo = findSlot(slot, code);
        if (unitInfo == null) {
            return;
        }

        if (raw == null) {
            return;
        }

        // ORs the six bytes together, so the stored value is nonzero when any byte has a bit set.
        // For example, 0x01 and 0x10 among zeros give 0x11.
        int tmp1 = raw[0] | raw[1];
        int tmp2 = tmp1 | raw[2];
        int tmp3 = tmp2 | raw[3];
        int tmp4 = tmp3 | raw[4];
        int tmp5 = tmp4 | raw[5];

        unitInfo.setStepG(tmp5);
    }

    /**
     * Apply a value selected by its field id (first element).
     */
    private void applyTimeFields(int[] values, int slot, int code) {
        UnitInfo unitInfo = findSlot(slot, code);
        if (unitInfo == null) {
            return;
        }

        if (values == null) {
            return;
        }

        // values[0] selects the field and the next four entries are its data, so at least five
        // entries are needed.
        if (values.length < 5) {
            return;
        }

        int tmp = 0;
        int index = values[0];
        int[] tmpValues = new int[4];
        System.arraycopy(values, 1, tmpValues, 0, tmpValues.length);

        // Field 50 takes only the first data entry. Fields 55, 56 and 60 are converted from all
        // four entries by Toaster.toUnsigned. Any other field id is ignored.
        switch (index) {
            case 50: {
                tmp = tmpValues[0];
                unitInfo.setSectionA(tmp);
                break;
            }
            case 55: {
                unitInfo.setVersionIndex((int) Toaster.toUnsigned(true, tmpValues));
                break;
            }
            case 56: {
                tmp = (int)Toaster.toUnsigned(true, tmpValues);
                unitInfo.setExtraCode(tmp);
                break;
            }
            case 60: {
                tmp = (int)Toaster.toUnsigned(true, tmpValues);
                unitInfo.setSeqNo(tmp);
                break;
            }
        }
    }

    /**
     * Apply packed codes (subcommand 22).
     */
    private void applyPackedCodes(int[] values, int slot, int code) {
        HtLogger.logMethod();

        UnitInfo unit = findSlot(slot, code);
        if (unit == null) {
            return;
        }

        // Needs exactly twelve values. Unlike applyGridTypeE, the table is not cleared first and
        // setTableB is never called; the array from getTableB is changed in place.
        if (values == null || values.length != 12) {
            return;
        }

        int index = 0;
        int[][] grid = unit.getTableB();
        // The layout matches applyGridTypeE: values[2i] goes to columns 11 to 4 and the low nibble
        // of values[2i+1] to columns 3 to 0.
        for (int i = 0; i < grid.length; i++) {
            index = i * 2;
            grid[i][11] = ((values[index] & 0x01) != 0 ? 1 : 0);
            grid[i][10] = ((values[index] & 0x02) != 0 ? 1 : 0);
            grid[i][9]  = ((values[index] & 0x04) != 0 ? 1 : 0);
            grid[i][8]  = ((values[index] & 0x08) != 0 ? 1 : 0);
            grid[i][7]  = ((values[index] & 0x10) != 0 ? 1 : 0);
            grid[i][6]  = ((values[index] & 0x20) != 0 ? 1 : 0);
            grid[i][5]  = ((values[index] & 0x40) != 0 ? 1 : 0);
            grid[i][4]  = ((values[index] & 0x80) != 0 ? 1 : 0);
            grid[i][3]  = ((values[index + 1] & 0x01) != 0 ? 1 : 0);
            grid[i][2]  = ((values[index + 1] & 0x02) != 0 ? 1 : 0);
            grid[i][1]  = ((values[index + 1] & 0x04) != 0 ? 1 : 0);
            grid[i][0]  = ((values[index + 1] & 0x08) != 0 ? 1 : 0);
        }
    }

    /**
     * values[0] maps bits to features 112 to 119 in the same order that applyModeBits uses for 120
     * to 127, and values[1] sets features 128 and 129.
     */
    private void applyWriteFlags(int[] values, int slot, int code) {
        UnitInfo unit = findSlot(slot, code);
        if (unit == null) {
            return;
        }

        if (values == null) {
            return;
        }

        unit.setFeature112((values[0] & 1) == 1);
        unit.setFeature113((values[0] & 2) == 2);
        unit.setFeature118((values[0] & 4) == 4);
        unit.setFeature119((values[0] & 8) == 8);
        unit.setFeature116((values[0] & 16) == 16);
        unit.setFeature117((values[0] & 32) == 32);
        unit.setFeature114((values[0] & 64) == 64);
        unit.setFeature115((values[0] & 128) == 128);
        unit.setFeature128((values[1] & 1) == 1);
        unit.setFeature129((values[1] & 2) == 2);
    }

    /**
     * Selects one grid decoder for the unit. Revision 90031 is checked first and isTypeSpecial
     * second. Otherwise the value of CodeTable 3 in the unit's slot map picks the decoder through
     * mapResultToCode. A missing unit, payload, map or table leaves the unit unchanged.
     */
    private void applyUnitData(int[] values, int slot, int code) {
        HtLogger.logMethod();

        UnitInfo unit = findSlot(slot, code);
        if (unit == null) {
            return;
        }

        if (values == null) {
            return;
        }

        if(unit.getRevision() == 90031) {
            applyGridTypeC(values, unit);
        } else if (unit.isTypeSpecial()) {
            applyPackedValues(values, unit);
        } else {
            SparseArray<CodeTable> target = unit.getSlotMapA();
            if (target == null) {
                return;
            }

            CodeTable ctable =  target.get(3);
            if (ctable == null) {
                return;
            }

            // For example, a table value of 100002 gives 8 (applyGridTypeE) for units in the Y
            // list and 1 (applyGridTypeB) for other units. An unlisted value gives 0 and matches
            // no case below.
            int ret = mapResultToCode(ctable.getValue(), unit.isInYList());

            switch (ret) {
                case 1: {
                    applyGridTypeB(values, unit);
                    break;
                }
                case 2: {
                    // The three counted variants differ only in their row limit: result 2 uses 5
                    // rows, result 4 uses 4 and result 3 uses 6.
                    applyCountedGrid(values, unit, 5);
                    break;
                }
                case 5: {
                    applyGridTypeA(values, unit);
                    break;
                }
                case 8: {
                    applyGridTypeE(values, unit);
                    break;
                }
                case 7: {
                    applyPackedBytes(values, unit);
                    break;
                }
                case 6: {
                    applyGridTypeD(values, unit);
                    break;
                }
                case 4: {
                    applyCountedGrid(values, unit, 4);
                    break;
                }
                case 3: {
                    applyCountedGrid(values, unit, 6);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Set the first column of each row to whether the value is non-zero.
     */
    private void applyCountedGrid(int[] values, UnitInfo unit, int maxCount) {
        HtLogger.logMethod();

        int length = values.length;
        int[][] tableA = unit.getTableA();

        if (length > maxCount) {
            length = maxCount;
        }

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 12; j++) {
                tableA[i][j] = 0;
            }
        }

        // With values [0, 7, 0, 1, 9, 3] and a maxCount of 4, column 0 of rows 0 to 3 becomes 0,
        // 1, 0, 1, and rows 4 and 5 stay cleared.
        for (int i = 0; i < length; i++) {
            tableA[i][0] = (values[i] != 0) ? 1 : 0;
        }
        unit.setTableA(tableA);
    }

    /**
     * Map a transport return code to the result passed to listeners.
     */
    private int mapCodeToResult(int code) {
        // Groups return codes into five listener results: 2, 3 and 7 give 3; 8, 9 and 21 give 2; 6
        // gives 1; 4 and 5 keep their value. Unlisted codes give 0.
        switch (code) {
            case 2:
            case 3:
            case 7:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 1;
            case 8:
            case 9:
            case 21:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Apply the device mode byte: the low nibble and bits 4 and 5.
     */
    private void applyDeviceMode(int value) {
        // For example, 0x2B sets device mode 11, sets bit 5 true and sets bit 4 false. Bits 6 and
        // 7 are not used.
        AppState.getInstance().setDeviceMode((byte) (value & 0xF));
        AppState.getInstance().setFlagBit5((value & 0x20) == 32);
        AppState.getInstance().setFlagBit4((value & 0x10) == 16);
    }

    /**
     * This and the next three methods forward one call each to the session and need initSession to
     * have run first. This one calls stopRound.
     */
    public void startSession() {
        HtLogger.logMethod();

        session.stopRound();
    }

    public void stopSession() {
        HtLogger.logMethod();

        session.stopTimers();
    }

    public void pauseSession() {
        HtLogger.logMethod();

        session.startInitThread();
    }

    public void resumeSession() {
        HtLogger.logMethod();

        session.startResetThread();
    }

    /**
     * Resets mode to 0 and selects the menu unit before sending. The suspend flag is true only for
     * kind-2 units.
     */
    public void retryLastCommand() {
        HtLogger.logMethod();

        mode = 0;

        UnitInfo info = AppState.getInstance().getMenuState();
        AppState.getInstance().selectUnit(info);
        boolean suspend_flag = (info.getKind() == 2);

        session.sendSingleCommand(info.getExtraCounter(), info.getPartCount(), info.getDataLength(), suspend_flag, false, info.getSectionB());
    }

    /**
     * Same sequence as retryLastCommand, but sends the given value with the command.
     */
    public void retrySlot(int value) {
        HtLogger.logMethod();

        mode = 0;

        UnitInfo info = AppState.getInstance().getMenuState();
        AppState.getInstance().selectUnit(info);
        boolean suspend_flag = (info.getKind() == 2);

        session.sendSingleCommandWithValue(info.getExtraCounter(), info.getPartCount(), info.getDataLength(), suspend_flag, value, false, info.getSectionB());
    }

    /**
     * Checks every unit on the current page. Each unit with part count 12 that is extended sets
     * mode 1, is selected and marks the page pending, so with several matches the last one stays
     * selected and markPending is called once per match.
     */
    public boolean checkPendingSlots() {
        HtLogger.logMethod();

        int index = AppState.getInstance().getUserInfo().getTotalPages();
        boolean ret = false;

        for (UnitInfo unitInfo : AppState.getInstance().getUserInfo().getItems(index)) {
            if (unitInfo.getPartCount() == 12 && unitInfo.isExtended()) {
                mode = 1;
                AppState.getInstance().selectUnit(unitInfo);
                session.markPending(index);
                ret = true;
            }
        }
        return ret;
    }

    public int getMode() {
        return mode;
    }

    public String getDeviceLabel() {
        return deviceLabel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public CommandSession getSession() {
        return session;
    }

    public boolean isEnabled() {
        return busy;
    }

    /**
     * Posts a tick message to this dispatcher's own handler; case 30 then calls the tick listener
     * on the handler's thread.
     */
    public void postStatusMessage() {
        Message msg = new Message();
        msg.what = 30;
        handler.sendMessage(msg);
    }

    /**
     * Wait up to about ten seconds for the transport to open.
     */
    public void waitForSession() {
        // Blocks the calling thread, checking every 100 ms for up to 100 attempts (about ten
        // seconds), and returns as soon as the transport reports open. An exception from sleep is
        // ignored and checking continues.
        if (session.isTransportOpen()) {
            return;
        }
        for (int i = 0; i < 100; i++) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {}
            if (session.isTransportOpen()) {
                break;
            }
        }
    }

    /**
     * Translates a code table value into the decoder number that applyUnitData switches on. Only
     * 100002 and 100004 depend on isSpecial, and unlisted values give 0.
     */
    public int mapResultToCode(int code, boolean isSpecial) {
        HtLogger.logMethod();

        int ret = 0;
        switch (code) {
            case 100001: {
                ret = 5;
                break;
            }
            case 100002:
            case 100004: {
                if (isSpecial) {
                    ret = 8;
                } else {
                    ret = 1;
                }
                break;
            }
            case 100003: {
                ret = 7;
                break;
            }
            case 100101: {
                ret = 2;
                break;
            }
            case 100102: {
                ret = 3;
                break;
            }
            case 100104: {
                ret = 4;
                break;
            }
            case 100105: {
                ret = 6;
                break;
            }
        }
        return ret;
    }

    /**
     * Status codes not listed give 0. A null code throws NullPointerException, because Java's
     * switch on an enum dereferences it.
     */
    public int mapErrorToCode(StatusCode code) {
        int ret = 0;
        switch (code) {
            case TIMEOUT:       ret = 1;      break;
            case SYSTEMERR:     ret = 2;      break;
            case DATAERR:       ret = 2;      break;
            case CRC_ERR:       ret = 2;      break;
            case NACK:          ret = 3;      break;
            case SUSPEND:       ret = 3;      break;
        }
        return ret;
    }

    public void startTestCommand() {
        HtLogger.logMethod();

        UnitInfo unitInfo = AppState.getInstance().getMenuState();
        session.sendSlotQuery(unitInfo.getExtraCounter(), unitInfo.getPartCount());
    }

    /**
     * Passes the index to the session's slot selection without changing any local state.
     */
    public void sendCommand(int index) {
        HtLogger.logMethod();

        session.selectSlot(index);
    }

    /**
     * Stores index as the total page count and ret as the current page, then chooses what to do by
     * ret. 0 flushes pending work if the store is finished and otherwise unlocks. 1 locks. 2
     * unlocks. Any other value stores the two numbers and calls nothing.
     */
    public void applySlotSelection(int index, int ret) {
        HtLogger.logMethod();

        AppState.getInstance().getUserInfo().setTotalPages(index);
        AppState.getInstance().getUserInfo().setCurrentPage(ret);

        switch (ret) {
            case 0: {
                if (AppState.getInstance().getUserInfo().isFinished()) {
                    session.flushPending();
                    return;
                }
                break;
            }
            case 1: {
                session.lockSlot(index);
                return;
            }
            case 2: {
                break;
            }
            default: {
                return;
            }
        }
        session.unlockSlot(index);
    }

    public void sendIndexed(int slotId, int slotCounter, int index) {
        HtLogger.logMethod();

        session.sendIndexedCommand(slotId, slotCounter, index);
    }

    public void sendArgs(int slotId, int slotCounter, Frame[] structs) {
        session.sendTableWrite(slotId, slotCounter, structs);
    }

    public void sendTextField(int slotId, String value, boolean isCommand) {
        HtLogger.logMethod();

        session.sendText(slotId, value, isCommand);
    }

    /**
     * The slot index sent is the current page from the DataStore, not one chosen by the caller.
     */
    public void requestIdChange(int ret, int[] values) {
        HtLogger.logMethod();

        int index = AppState.getInstance().getUserInfo().getTotalPages();
        session.sendSlotPayload(index, ret, values);
    }

    public void sendTimestamp(long time) {
        HtLogger.logMethod();

        session.sendTimestamp(time);
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    public void setDeviceListener(DeviceListener listener) {
        this.deviceListener = listener;
    }

    public void setModeListener(ModeListener listener) {
        this.modeListener = listener;
    }

    public void setTickListener(TickListener listener) {
        this.tickListener = listener;
    }

    public void setTriggerListener(TriggerListener listener) {
        this.triggerListener = listener;
    }

    /**
     * Registers the listener that handles message kinds 0, 1, 2, 17, 18 and 19.
     */
    public void setListenerH(FocusListener listener) {
        this.focusListener = listener;
    }

    public void setViewListener(ViewListener listener) {
        this.viewListener = listener;
    }

    /**
     * Forwards the unit and values to AppState with the fixed type byte 0x05.
     */
    public void sendSlotFrame(UnitInfo unit, int[] values) {
        HtLogger.logMethod();

        AppState.getInstance().sendUnitFrame(unit, values, (byte)0x05);
    }

    public void sendString(String cmd) {
        HtLogger.logMethod();

        session.sendRaw(cmd);
    }

    /**
     * Rebuilds slots 0 to 3 from the same list. Each call keeps only the frames whose first column
     * matches its slot.
     */
    public void applyAllFrames(ArrayList<int[]> frames) {
        HtLogger.logMethod();

        for (int i = 0; i < 4 ; i++) {
            applyFramesForIndex(frames, i);
        }
    }

    /**
     * Replaces the slot's items with units built from the frames. Each frame carries a slot id, a
     * part number and a model code. Models are loaded from MasterDatabase by model code, and
     * refreshSlotFlags runs at the end.
     */
    public void applyFramesForIndex(ArrayList<int[]> frames, int slotId) {
        HtLogger.logMethod();

        int uid = 0;
        int slotIndex = 0;
        int uType = 0;
        int unitIndex = 0;

        DataStore store = AppState.getInstance().getUserInfo();
        // The slot is cleared first, so a frame list with nothing for this slot leaves it empty.
        store.clearItems(slotId);

        for (int[] frame : frames) {
            uid = frame[0];
            slotIndex = frame[1];
            unitIndex = frame[2];
            uType = UnitInfo.rangeKind(unitIndex);

            if (uid != slotId) {
                continue;
            }

            SparseArray<UnitInfo> infos = MasterDatabase.getInstance().loadModels(unitIndex);
            // A kind-2 code with no stored model still gets a placeholder unit, flagged as marked.
            // A code of another kind with no model adds nothing.
            if (infos.size() == 0 && uType == 2) {
                UnitInfo tmp = new UnitInfo();
                tmp.setExtraCounter(uid);
                tmp.setPartCount(slotIndex);
                tmp.setCode(unitIndex);
                tmp.setMarkedFlag(true);
                store.addItem(slotId, tmp, false);
            } else {
                for (int i = 0; i < infos.size(); i++) {
                    UnitInfo info = infos.get(infos.keyAt(i));
                    info.setExtraCounter(uid);
                    info.setPartCount(slotIndex);
                    info.setCode(unitIndex);
                    store.addItem(slotId, info, false);
                }
            }

            // Kind-2 frames keep the loop going. The first frame of another kind ends it after
            // being added, so later frames for the slot are not read. For example, with frames of
            // kinds 2, 1 and 1, only the first two are added.
            if (uType == 2) {
                continue;
            }
            // A kind-1 code other than 0x1000000 also adds the first model stored under 0x1000000.
            // That model records the original code as its index and is added with the flag true.
            if (uType == 1 && unitIndex != 0x1000000) {
                UnitInfo infoV2;
                infos = MasterDatabase.getInstance().loadModels(0x1000000);
                infoV2 = infos.get(infos.keyAt(0));
                infoV2.setExtraCounter(uid);
                infoV2.setPartCount(slotIndex);
                infoV2.setIndex(unitIndex);
                infoV2.setCode(0x1000000);
                store.addItem(slotId, infoV2, true);
            }
            break;
        }
        refreshSlotFlags(slotId);
    }

    /**
     * Set the page visible when a unit's two flags differ from the pattern of its scene type.
     */
    private void updateSlotFlags() {
        // The page is set visible when any unit's two feature flags differ from the pattern its
        // sectionA expects. sectionA 0 expects neither flag, 1 only flag01, 2 only flag02 and 3
        // both. For example, sectionA 2 with flag01 set counts as a mismatch. Other sectionA
        // values are not checked.
        int page_index = AppState.getInstance().getUserInfo().getTotalPages();
        boolean dump = false;

        for (UnitInfo vinfo : AppState.getInstance().getUserInfo().getItems(page_index)) {
            int tmp_scene = vinfo.getSectionA();
            boolean flag01 = vinfo.isFeature01();
            boolean flag02 = vinfo.isFeature02();

            switch(tmp_scene) {
                case 0:
                    if (!(!flag01 && !flag02)) {dump = true;}
                    break;
                case 1:
                    if (!(flag01 && !flag02)) {dump = true;}
                    break;
                case 2:
                    if (!(!flag01 && flag02)) {dump = true;}
                    break;
                case 3:
                    if (!(flag01 && flag02)) {dump = true;}
                    break;
                default:
                    break;
            }
        }
        // Written on every call, so a page where every unit matches is set to false.
        AppState.getInstance().getUserInfo().setVisible(page_index, dump);
    }

    /**
     * applyCotaData runs before getDataCopy is read, so the async command sends the data after
     * that step.
     */
    public void sendClearRequest() {
        HtLogger.logMethod();

        UnitInfo unitInfo = AppState.getInstance().getMenuState();
        AppState.getInstance().selectUnit(unitInfo);
        AppState.getInstance().applyCotaData(unitInfo);
        session.startExtendedAsync(unitInfo.getExtraCounter(), unitInfo.getPartCount(), unitInfo.getDataLength(), unitInfo.getDataCopy(), unitInfo.isInExtraSet(), unitInfo.getSectionB());
    }

    public void resetSession() {
        HtLogger.logMethod();

        session.disconnectAll();
    }

    /**
     * Sends for the menu unit without selecting it first, unlike the retry and read methods.
     * sendPendingState does exactly the same.
     */
    public void confirmSlot() {
        HtLogger.logMethod();

        UnitInfo unitInfo = AppState.getInstance().getMenuState();
        session.sendCommandNoRetry(unitInfo.getExtraCounter(), unitInfo.getPartCount(), unitInfo.getDataLength(), false, unitInfo.getSectionB());
    }

    public void closeTerminal() {
        HtLogger.logMethod();

        session.closeTransport();
    }

    /**
     * Gives public access to the visibility recomputation that message 32 runs for code 6.
     */
    public void resetPending() {
        updateSlotFlags();
    }

    public void reconnect() {
        HtLogger.logMethod();

        session.reconnectTransport();
    }

    /**
     * Looks only at the first unit with part count 12 on the current page. The open request is
     * sent, and true returned, only when that unit is extended.
     */
    public boolean hasActiveCard() {
        HtLogger.logMethod();

        int page_index = AppState.getInstance().getUserInfo().getTotalPages();
        boolean ret = false;
        UnitInfo info = findCardReader(page_index);

        if (info != null) {
            if (info.isExtended()) {
                session.sendOpen(page_index);
                ret = true;
            }
        }
        return ret;
    }

    public void sendPendingState() {
        HtLogger.logMethod();

        UnitInfo info = AppState.getInstance().getMenuState();
        session.sendCommandNoRetry(info.getExtraCounter(), info.getPartCount(), info.getDataLength(), false, info.getSectionB());
    }

    /**
     * Sets mode 4. The suspend flag follows the same kind-2 rule as retryLastCommand.
     */
    public void startCardRead() {
        HtLogger.logMethod();

        mode = 4;

        UnitInfo info = AppState.getInstance().getMenuState();
        AppState.getInstance().selectUnit(info);
        boolean suspend_flag = (info.getKind() == 2);

        session.sendCardRead(info.getExtraCounter(), info.getPartCount(), info.getDataLength(), suspend_flag, false, info.getSectionB());
    }

    /**
     * Sets mode 3 and starts an asynchronous command instead of a card read.
     */
    public void startChipRead() {
        HtLogger.logMethod();

        mode = 3;

        UnitInfo info = AppState.getInstance().getMenuState();
        AppState.getInstance().selectUnit(info);
        boolean suspend_flag = (info.getKind() == 2);

        session.startAsyncCommand(info.getExtraCounter(), info.getPartCount(), info.getDataLength(), suspend_flag, false, info.getSectionB());
    }

    /**
     * Requests register 0x32 for the current page.
     */
    public void startPinEntry() {
        HtLogger.logMethod();

        int index = AppState.getInstance().getUserInfo().getTotalPages();
        session.sendRegisterRead(index, 0x32);
    }

    public void cancelOperation() {
        HtLogger.logMethod();

        session.abortCommand();
    }

    public void finishOperation() {
        HtLogger.logMethod();

        session.finishCommand();
    }

    /**
     * Each call builds a new CommandSession bound to this dispatcher's handler, replacing any
     * earlier one. It remembers whether the transport was already open and opens it only when it
     * was not.
     */
    public void initSession() {
        HtLogger.logMethod();

        session = new CommandSession(handler);
        connected = session.isTransportOpen();
        if (!connected) {
            session.openTransport();
        }
    }

    /**
     * Sends one reset-pair request for each extended unit with part count 12 on the current page,
     * so several matches send several requests.
     */
    public void abortSession() {
        HtLogger.logMethod();

        int index = AppState.getInstance().getUserInfo().getTotalPages();
        for (UnitInfo unitInfo : AppState.getInstance().getUserInfo().getItems(index)) {
            if (unitInfo.getPartCount() == 12 && unitInfo.isExtended()) {
                session.sendResetPair();
            }
        }
    }

    public void queryDevice() {
        HtLogger.logMethod();

        UnitInfo unitInfo = AppState.getInstance().getMenuState();
        session.sendQueryWithFlags(unitInfo.getExtraCounter(), unitInfo.getPartCount(), unitInfo.isInYList(), unitInfo.isTypeSpecial());
    }

    /**
     * Safe to call before initSession. The transport is released only when this dispatcher opened
     * it, and all connections are dropped in either case.
     */
    public void closeSession() {
        HtLogger.logMethod();

        if (session == null) {
            return;
        }

        if (!connected) {
            session.releaseTransport();
        }
        session.disconnectAll();
    }

    /**
     * Like abortSession, but sends a cancel-pair request for each matching unit.
     */
    public void requestPendingSlots() {
        HtLogger.logMethod();

        int index = AppState.getInstance().getUserInfo().getTotalPages();
        for (UnitInfo unitInfo : AppState.getInstance().getUserInfo().getItems(index)) {
            if (unitInfo.getPartCount() == 12 && unitInfo.isExtended()) {
                session.sendCancelPair();
            }
        }
    }

    /**
     * The number of true entries goes to onPageChanged before the array itself is stored. For
     * example, [true, false, true, true] reports 3 and an empty array reports 0.
     */
    private void applyBooleanStates(boolean[] values) {
        HtLogger.logMethod();

        DataStore store = AppState.getInstance().getUserInfo();
        int count = 0;

        for (boolean tmp : values) {
            if (tmp) {
                count++;
            }
        }

        store.onPageChanged(count);
        store.setFlags(values);
    }

    /**
     * When building or storing the header throws IllegalArgumentException, the exception is
     * discarded; case 38 still calls onDisconnect afterwards.
     */
    private void sendLicenseFrame(int[] values, int slot, int code) {
        try {
            DataStore store = AppState.getInstance().getUserInfo();
            LicenseHeader header = new LicenseHeader(values, slot, code);
            store.addFile(header);
        } catch (IllegalArgumentException e) {
            return;
        }
    }

    /**
     * Forwards the status words to AppState with the fixed type byte 0x05 and false. Every status
     * branch in the handler calls this method after replacing lastStatus.
     */
    public void sendAllSlots(int[] data) {
        HtLogger.logMethod();

        AppState.getInstance().applyCurrentBits(data, (byte)0x05, false);
    }

    public void sendToggle(boolean value, int index, int ret) {
        HtLogger.logMethod();

        session.sendFlag(value, index, ret);
    }

    /**
     * Sets mode 2, selects the menu unit and applies its data before the data copy is read and
     * sent along with the caller's flag.
     */
    public void sendCurrentWithFlag(boolean flag) {
        HtLogger.logMethod();

        mode = 2;

        UnitInfo info = AppState.getInstance().getMenuState();
        AppState.getInstance().selectUnit(info);
        boolean suspend_flag = (info.getKind() == 2);
        AppState.getInstance().applyCotaData(info);
        session.sendCommand(info.getExtraCounter(), info.getPartCount(), info.getDataLength(), info.getDataCopy(), suspend_flag, flag, info.isInExtraSet(), info.getSectionB());
    }

    /**
     * Locate slot info.
     */
    public UnitInfo findSlot(int slot, int counter) {
        // The second argument is compared with each unit's part count, and the first match in the
        // slot's item list is returned. Every decoder that uses this method changes nothing when
        // it returns null.
        ArrayList<UnitInfo> tmp = AppState.getInstance().getUserInfo().getItems(slot);
        for (UnitInfo info : tmp) {
            int ret = info.getPartCount();
            if (ret == counter) {
                return info;
            }
        }
        return null;
    }

    public void acknowledgeTest() {
        HtLogger.logMethod();
        session.cancelMonitor();
    }

    /**
     * Combines the current page with the menu unit's part count, so a menu unit must exist.
     */
    public void requestSlot(int index) {
        HtLogger.logMethod();

        int slot_index = AppState.getInstance().getUserInfo().getTotalPages();
        int unit_index = AppState.getInstance().getMenuState().getPartCount();

        session.sendSlotCommand(slot_index, unit_index, index);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Releases the menu unit's channel; reopenSession makes the same call.
     */
    public void clearSlots() {
        HtLogger.logMethod();

        UnitInfo unitInfo = AppState.getInstance().getMenuState();
        session.releaseChannel(unitInfo.getExtraCounter(), unitInfo.getPartCount());
    }

    /**
     * Returns the first unit with part count 12 on the page, or null. hasActiveCard relies on this
     * lookup.
     */
    public UnitInfo findCardReader(int pageIndex) {
        ArrayList<UnitInfo> tmp = AppState.getInstance().getUserInfo().getItems(pageIndex);
        for (UnitInfo info : tmp) {
            int ret = info.getPartCount();
            if (ret == 12) {
                return info;
            }
        }
        return null;
    }

    public void stopTestDevice() {
        HtLogger.logMethod();

        session.cancelAux();
    }

    public void setMode(int value) {
        mode = value;
    }

    /**
     * When AppState's last index is 1, only deviceListener.onLoad runs and the session is not
     * called. Otherwise the unit data is applied before sending the extended command. releaseAll
     * behaves the same way.
     */
    public void refreshScreen() {
        HtLogger.logMethod();

        UnitInfo infoMenu = AppState.getInstance().getMenuState();
        AppState.getInstance().selectUnit(infoMenu);

        if (AppState.getInstance().getLastIndex() == 1) {
            deviceListener.onLoad();
        } else {
            AppState.getInstance().applyCotaData(infoMenu);
            session.sendExtendedCommand(infoMenu.getExtraCounter(), infoMenu.getPartCount(), infoMenu.getDataLength(), infoMenu.getDataCopy(), infoMenu.isInExtraSet(), infoMenu.getSectionB());
        }
    }

    public void releaseAll() {
        HtLogger.logMethod();

        UnitInfo infoMenu = AppState.getInstance().getMenuState();
        AppState.getInstance().selectUnit(infoMenu);

        if (AppState.getInstance().getLastIndex() == 1) {
            deviceListener.onLoad();
        } else {
            AppState.getInstance().applyCotaData(infoMenu);
            session.sendExtendedCommand(infoMenu.getExtraCounter(), infoMenu.getPartCount(), infoMenu.getDataLength(), infoMenu.getDataCopy(), infoMenu.isInExtraSet(), infoMenu.getSectionB());
        }
    }

    public void reopenSession() {
        HtLogger.logMethod();

        UnitInfo unitInfo = AppState.getInstance().getMenuState();
        session.releaseChannel(unitInfo.getExtraCounter(), unitInfo.getPartCount());
    }

    /**
     * Stored files are cleared before the refresh is queued, so afterwards the store holds only
     * headers that message 38 adds later.
     */
    public void refreshSlot(int counter) {
        HtLogger.logMethod();

        AppState.getInstance().getUserInfo().clearFiles();
        int slot_index = AppState.getInstance().getUserInfo().getTotalPages();
        session.queueRefresh(slot_index, counter);
    }

    /**
     * Closes the channel of the current menu unit, identified by its extra counter and part count.
     */
    public void suspendTest() {
        HtLogger.logMethod();

        UnitInfo unit = AppState.getInstance().getMenuState();
        session.closeChannel(unit.getExtraCounter(), unit.getPartCount());
    }

    public void setDeviceLabel(String deviceLabel) {
        this.deviceLabel = deviceLabel;
    }
}
