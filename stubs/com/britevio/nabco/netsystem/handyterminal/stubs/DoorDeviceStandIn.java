/*
 * A plain stand-in for the door device, not a rebuilt device and not part of the app. It is found
 * by the app's own Bluetooth code under Robolectric (an enabled adapter and one bonded device of
 * class 0x1F00 at a made-up address; StandInSocketShadow joins the app's RFCOMM socket to it) and
 * answers the app's frames as shared/device.md describes them. Frames are read and written with the
 * app's own framing code (PacketProtocol, with its XOR key rows) and the handshake is checked with
 * the app's own table (CommandSession.dataTable). It keeps what is written to it, so a read after a
 * write shows the new value.
 */
package com.britevio.nabco.netsystem.handyterminal.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.britevio.nabco.netsystem.handyterminal.bluetooth.BluetoothClient;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.CommFrame;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.CommandSession;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.PacketProtocol;
import com.britevio.nabco.netsystem.handyterminal.core.model.RecordSet;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DoorDeviceStandIn {

    public static final String ADDRESS = "00:09:DD:10:20:30";
    /** Within the 8 characters its LAN module takes for a name (keys 32-39). */
    public static final String NAME = "STANDIN";
    private static final Map<String, DoorDeviceStandIn> REGISTRY = new ConcurrentHashMap<>();

    /** Model code of the LTE relay unit LU-400: a sub-unit code, so unit lists leave it out. */
    static final int RELAY = 200113021;
    /** Model code of the door controller DC-500: group 120, its door keeps moving. */
    static final int MOVING = 121236010;
    /** Model code of the NSW sensor NS-300. */
    static final int NSW = 120806010;
    /** Model code of the area sensor AS-200: a model with migrations, its table ends in a CRC. */
    static final int AREA = 200348010;

    /**
     * Roster {dac, smac, model code}, codes of the master database: unit 12 is the door controller
     * DC-100, units 1 and 2 area sensors AS-200 (a code of the extended type, for the gate system
     * test); the LTE relay unit LU-400 sits on line 1. Gate 1 holds the door controller DC-500 of
     * group 120 (the live monitor's door panel follows it) and the NSW sensor NS-300.
     */
    public final List<int[]> units = new ArrayList<>(Arrays.asList(
            new int[]{0, 12, 120801010}, new int[]{0, 1, 200348010}, new int[]{0, 2, 200348010},
            new int[]{1, 1, RELAY}, new int[]{1, 12, MOVING}, new int[]{1, 3, NSW}));
    /**
     * Units on a gate's bus not yet registered: they answer nothing until the registration, a 0x30
     * that names their gate on bus 2 with no 0x31 after it, takes them into the roster. Gate 1
     * holds a third area sensor AS-200 (ID 3) for a mat: the master database holds no mat model.
     */
    public final List<int[]> unregistered = new ArrayList<>(Collections.singletonList(new int[]{0, 3, AREA}));

    private final Framing framing;
    private final int[] handshakeTable;
    private final Random random = new Random();
    private final Map<Integer, Integer> keys = new HashMap<>();
    private final Map<String, int[]> tables = new HashMap<>();
    private final Map<String, int[]> frameTables = new HashMap<>();
    private final Map<String, Integer> records = new HashMap<>();
    private final Map<String, List<int[]>> pages = new HashMap<>();
    private final Set<String> streams = Collections.synchronizedSet(new HashSet<>());
    private final List<int[]> firmware = new ArrayList<>();
    /** Units whose frame table was written and not yet taken up by a 57. */
    private final Set<String> framed = new HashSet<>();
    /** Gates in a system test, and the end of a test run (61) waiting there for the stop. */
    private final Set<Integer> testing = new HashSet<>();
    private final Map<Integer, Runnable> runs = new HashMap<>();
    /** Door runs (61) by unit. */
    private final Map<String, DoorRun> doors = new HashMap<>();
    /** Other units in a test (61): it ends when their detection report (17) is stopped. */
    private final Set<String> tests = new HashSet<>();
    /** Door controllers whose next 61 is an open check (after a 58). */
    private final Set<String> checks = new HashSet<>();
    private final long started = System.currentTimeMillis();
    private int challenge;
    private int doorState = 0;
    /** The fixed inputs of the moving door (bits 0-7 of its cmd16 report's [5]). */
    private int doorInputs = 0;
    /** The gate a 48 on bus 2 named, until a 49 on bus 2 follows it. */
    private int naming = -1;
    /**
     * Opened by the registration list's roster read (a 49 to every gate) and closed by a 48 to
     * every gate that no 48 to a gate follows (the gate list's own read): Register, like the
     * monitor's read of a gate, is a 48 to every gate and then a 48 to the gate.
     */
    private boolean registration;
    /** A 48 to every gate came since the last 48 to a gate or 49 to every gate. */
    private boolean listed;
    private boolean updating = false;
    private long time;
    private Link link;

    /**
     * Installs the stand-in (call inside the Robolectric sandbox on the main thread): enables the
     * adapter and bonds the device at ADDRESS. A fresh stand-in replaces an earlier one.
     */
    public static DoorDeviceStandIn install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, 0x1F00)));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        DoorDeviceStandIn standIn = new DoorDeviceStandIn();
        REGISTRY.put(ADDRESS, standIn);
        return standIn;
    }

    static DoorDeviceStandIn find(String address) {
        return REGISTRY.get(address);
    }

    private DoorDeviceStandIn() {
        framing = new Framing();
        handshakeTable = ReflectionHelpers.getField(new CommandSession(null), "dataTable");
        keys.put(0, 0x01);
        keys.put(16, 0x04030201);
        addSnapshot(0, 12, 0, counters(0));
        addSnapshot(0, 12, 2, snapshot(2, 2, 91));
        addSnapshot(0, 12, 4, snapshot(4, 0, 18));
        // one history snapshot of each other kind: self error, abnormal, full open, ghost, reverse
        addSnapshot(0, 12, 2, snapshot(2, 1, 46));
        addSnapshot(0, 12, 2, snapshot(2, 4, 45));
        addSnapshot(0, 12, 2, snapshot(2, 5, 109));
        addSnapshot(0, 12, 2, snapshot(2, 6, 51));
        addSnapshot(0, 12, 2, snapshot(2, 7, 103));
        // five older counter snapshots: the customer suggestion compares them
        for (int i = 1; i <= 5; i++) {
            addSnapshot(0, 12, 0, counters(i));
        }
    }

    synchronized Link attach(PipedInputStream fromApp, PipedOutputStream toApp) {
        // runs of an earlier link ended with it
        doors.clear();
        tests.clear();
        checks.clear();
        link = new Link(fromApp, toApp);
        return link;
    }

    /** Switched off: the device closes its end of the current link, and the app's read fails. */
    public synchronized void switchOff() {
        if (link != null) {
            link.close();
        }
    }

    // ---- rules: one decoded frame in, frames out ------------------------------------------

    private synchronized void handle(CommFrame r) {
        if (r.kind == 1) {
            if (r.reply == 1) {
                handleKey(r.index, r.value);
            }
            return;
        }
        int[] p = r.payload == null ? new int[1] : r.payload;
        int t = p[0];
        List<int[]> to = addressed(r);
        switch (r.command) {
            case 2:
                if (t == 6) {
                    for (int[] u : to) answer(r, u, 3, report(u, 3), 0);
                }
                break;
            case 4:
                for (int[] u : to) {
                    answer(r, u, t & 0x1F, report(u, t & 0x1F), 0);
                    stream(r, u, t & 0x1F, (t & 0x60) != 0 || (r.bus == 2 && (t == 8 || t == 16)));
                }
                break;
            case 5:
                for (int[] u : to) {
                    if ((t & 0x1F) == 26) {
                        answer(r, u, 26, page(u, p[1] & 7, p[2]), 0);
                    } else if ((t & 0x20) != 0) {
                        stream(r, u, t & 0x1F, true);
                    } else if ((t & 0x1F) == 15 && (t & 0xC0) == 0x80) {
                        answer(r, u, 15, concat(new int[]{1, 16}, minMax(u, 16)), 0);
                        answer(r, u, 15, concat(new int[]{1, 17}, minMax(u, 17)), 50);
                    } else {
                        stream(r, u, t & 0x1F, false);
                    }
                }
                break;
            case 12:
                handleCommand12(r, p, to);
                break;
            case 21:
                for (int[] u : to) {
                    if (updating && p.length > 5) {
                        firmware.add(p.clone());
                    } else if (p.length > 5) {
                        tables.put(id(u), p.clone());
                    }
                    answer(r, u, 20, p.clone(), 0);
                }
                break;
            case 23:
                for (int[] u : to) {
                    frameTables.put(id(u), Arrays.copyOf(p, r.length));
                    framed.add(id(u));
                    answer(r, u, 22, Arrays.copyOf(p, r.length), 0);
                }
                break;
            case 28:
                for (int[] u : to) {
                    if (t != 51) {
                        answer(r, u, 30, word(t, record(u, t)), 0);
                    }
                }
                break;
            case 29:
                // a state query: 0 is idle; the maintenance clear asks it with the counter's type:
                // counter 1 of the door controllers is the word at bytes 8-11 of their table
                for (int[] u : to) {
                    if (u[1] == 12 && t == 1) {
                        int[] cleared = table(u);
                        Arrays.fill(cleared, 8, 12, 0);
                        tables.put(id(u), cleared);
                    }
                    answer(r, u, 30, word(t, records.getOrDefault(id(u) + "/" + t, 0)), 0);
                }
                break;
            case 31:
                for (int[] u : to) {
                    records.put(id(u) + "/" + t, p[1] | p[2] << 8 | p[3] << 16 | p[4] << 24);
                    answer(r, u, 30, word(t, record(u, t)), 0);
                }
                break;
            default:
                break;
        }
    }

    private void handleKey(int index, int value) {
        int answer;
        if (index == 12) {
            challenge = random.nextInt(256);
            answer = challenge;
        } else if (index == 13) {
            answer = value == (handshakeTable[challenge] & 0xFF) ? 0 : 1;
        } else if (index == 16) {
            answer = (keys.get(16) >> (8 * (value & 3))) & 0xFF;
        } else if (index == 1 || (index >= 32 && index <= 39) || index == 242 || index == 243) {
            // 1 writes the LAN module's mode, which 0 reads
            keys.put(index == 1 ? 0 : index, value);
            answer = value;
        } else if (index == 2 || index == 3 || index == 40 || index == 41) {
            answer = 0;
        } else if (index == 0 || index == 4 || index == 17 || index == 27 || index == 28
                || index == 29 || index == 31 || index == 240 || index == 241) {
            answer = keys.containsKey(index) ? keys.get(index) : 0;
        } else {
            return;
        }
        CommFrame f = new CommFrame();
        f.kind = 1;
        f.index = index;
        f.value = answer;
        send(f, 0);
    }

    private void handleCommand12(CommFrame r, int[] p, List<int[]> to) {
        int t = p[0];
        if (t == 0x30 || t == 0x31 || t == 0x34) {
            if (t == 0x30) {
                streams.clear();
            }
            if (t == 0x30 && r.bus == 2) {
                // entering a gate sends this 48 to the other gates and a 49 to that gate at once;
                // only a 48 that no 49 follows (Register's) takes the gate's pending units in
                if (registration && listed) {
                    naming = r.dac;
                    link.scheduler.schedule(() -> register(r), 500, TimeUnit.MILLISECONDS);
                }
                listed = false;
                to = addressed(r);
            } else if (t == 0x31 && r.bus == 2) {
                naming = -1;
            } else if (r.bus == 0 && t != 0x34) {
                registration = t == 0x31 || (registration && !listed);
                listed = t == 0x30;
            }
            int delay = 100;
            for (int[] u : to) {
                answer(r, u, 13, word(t, u[2]), delay);
                delay += 100;
            }
            return;
        }
        for (int[] u : to) {
            boolean check = t == 61 && checks.remove(id(u));
            if (t == 0x41) {
                time = p[1] | p[2] << 8 | p[3] << 16 | (long) p[4] << 24;
            } else if (t == 240 || t == 241) {
                boolean ok = Arrays.equals(Arrays.copyOfRange(p, 1, 5), t == 240
                        ? new int[]{0xFF, 0x00, 0xAA, 0x55} : new int[]{0x55, 0xAA, 0x00, 0xFF});
                updating = ok && t == 240;
                if (ok && t == 241) {
                    takeVersion(u);
                }
                answer(r, u, 13, word(t, ok ? 0 : -1), 0);
            } else if (t == 61 && testing.contains(u[0])) {
                // a run of the gate's system test: it ends when the gate is stopped; a 61 while
                // the run is on (Reverse) turns the door the other way
                if (runs.containsKey(u[0])) {
                    doorState = doorState == 1 ? 3 : 1;
                }
                answer(r, u, 13, word(t, 0), 0);
                runs.put(u[0], () -> answer(r, u, 13, word(61, 255), 0));
            } else if (t == 61) {
                // only a door controller runs the door; another unit tests until Stop
                answer(r, u, 13, word(t, 0), 0);
                if (u[1] == 12) {
                    run(r, u, check);
                } else {
                    tests.add(id(u));
                }
            } else if (t == 62 || t == 63) {
                answer(r, u, 13, word(t, 0), 0);
                operate(r, u, t);
            } else if (t == 18) {
                DoorRun door = doors.get(id(u));
                if (door != null) {
                    door.end();
                }
                tests.remove(id(u));
                doorState = 0;
                testing.remove(u[0]);
                Runnable end = runs.remove(u[0]);
                if (end != null) {
                    end.run();
                }
            } else {
                if (t == 57 && framed.remove(id(u))) {
                    // 57 after a frame table write begins the gate's system test
                    testing.add(u[0]);
                } else if (t == 58) {
                    checks.add(id(u));
                }
                // 0: done; also 56 after a write, whose table is kept as sent (no message code
                // to show, nothing to read again)
                answer(r, u, 13, word(t, 0), 0);
            }
        }
    }

    /** A 61 starts a door run, or reverses the unit's run while its door closes. */
    private void run(CommFrame r, int[] u, boolean check) {
        DoorRun door = doors.get(id(u));
        if (door != null) {
            door.reverse();
            return;
        }
        door = new DoorRun(r, u, table(u));
        door.check = check;
        doors.put(id(u), door);
        door.ticks = link.scheduler.scheduleAtFixedRate(door, 200, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * A door run (61) in time-lapse: every 200 ms it reports (cmd3) one second of the run, its
     * speed ([2], 10 mm/s, signed) and position ([4-5], mm), and between reports the door stands
     * where it reported. It opens from closed to its stroke (table bytes 4-5, mm) at its opening
     * speed (byte 0, in 100 mm/s), closes at its closing speed (byte 1), and opens again, until a
     * stop (18), which it does not answer: the app's 10 s deadline ends its wait, and its testing
     * dialog stops it at 3 or 20 minutes. A 61 while it closes reverses it: braking at 800 mm/s²,
     * it stops v² / 1600 on (100 mm at 400 mm/s), where it reports next, then it opens to its
     * stroke again and the run ends there (61: 255). A 61 while it opens belongs to the same run.
     * After a 58 (the gate's reset before each unit of its system test, on a thread no deadline
     * ends) the 61 is an open check: the door opens and closes once and the run ends closed
     * (61: 255). The door controller keeps the average speeds it measured (bytes 14-15, 10 mm/s)
     * at the run's end.
     */
    private final class DoorRun implements Runnable {
        private final CommFrame r;
        private final int[] u;
        private final int open;
        private final int close;
        private final int stroke;
        /** 0 opens, 1 closes, 2 reversed, 3 opens again. */
        private int phase;
        private boolean check;
        private int position;
        ScheduledFuture<?> ticks;

        DoorRun(CommFrame r, int[] u, int[] table) {
            this.r = r;
            this.u = u;
            open = table[0] * 100;
            close = table[1] * 100;
            stroke = table[4] | table[5] << 8;
        }

        void reverse() {
            if (phase == 1) {
                phase = 2;
            }
        }

        @Override
        public void run() {
            synchronized (DoorDeviceStandIn.this) {
                int speed = phase == 1 ? -close : phase == 2 ? -close / 2 : open;
                position = phase == 2 ? Math.max(0, position - close * close / 1600)
                        : Math.max(0, Math.min(stroke, position + speed));
                doorState = speed > 0 ? 1 : 3;
                answer(r, u, 3, new int[]{0, 0, speed / 10 & 0xFF, 0, position & 0xFF, position >> 8}, 0);
                if (phase == 2 || phase == 0 && position == stroke) {
                    phase++;
                } else if (phase == 1 && position == 0 && !check) {
                    phase = 0;
                } else if (phase == 1 && position == 0 || phase == 3 && position == stroke) {
                    end();
                    answer(r, u, 13, word(61, 255), 0);
                }
            }
        }

        void end() {
            ticks.cancel(false);
            int[] kept = tables.get(id(u));
            kept[14] = open / 10;
            kept[15] = close / 10;
            doors.remove(id(u));
            doorState = 0;
        }
    }

    /** An operation run: door state moves, position reports, then the result word. */
    private void operate(CommFrame r, int[] u, int t) {
        for (int i = 1; i <= 3; i++) {
            final int state = i == 3 ? 0 : i;
            link.scheduler.schedule(() -> {
                synchronized (this) {
                    doorState = state;
                }
            }, 300L * i, TimeUnit.MILLISECONDS);
            answer(r, u, u[1] == 12 || u[1] == 13 ? 16 : 8, report(u, 16), 300 * i + 10);
            answer(r, u, 3, new int[]{0, 0, 20, 0, (400 * i) & 0xFF, (400 * i) >> 8}, 300 * i + 20);
        }
        answer(r, u, 13, word(t, 1200), 1000);
    }

    private synchronized void register(CommFrame r) {
        if (naming != r.dac) {
            return;
        }
        for (int[] u : unregistered) {
            if (u[0] == r.dac) {
                units.add(u);
                answer(r, u, 13, word(0x30, u[2]), 0);
            }
        }
        unregistered.removeAll(units);
    }

    private List<int[]> addressed(CommFrame r) {
        List<int[]> to = new ArrayList<>();
        for (int[] u : units) {
            if (r.bus == 0 || (u[0] == r.dac && (r.bus != 3 || u[1] == r.targetSmac))) {
                to.add(u);
            }
        }
        return to;
    }

    private int[] report(int[] u, int command) {
        switch (command) {
            case 6:
                return new int[]{doorState};
            case 8:
                return new int[]{doorState, 0};
            case 16:
                if (u[2] == MOVING) {
                    return movingDoor();
                }
                return new int[]{0, 0, 0, 0x10 | doorState, 0, 0, 0, 0};
            case 20:
                return table(u);
            case 3:
                return new int[]{0, 0, 20, 0, 0, 0};
            default:
                return new int[8];
        }
    }

    /**
     * The door of the group-120 unit keeps moving: it opens in ten 500 ms steps (state 1), stands
     * open (2), closes (3) and stands closed (0); [3] state, [4] position 0-10, [5] inputs.
     */
    private int[] movingDoor() {
        int step = (int) ((System.currentTimeMillis() - started) / 500 % 20);
        int position = step <= 10 ? step : 20 - step;
        int state = position == 0 ? 0 : position == 10 ? 2 : step < 10 ? 1 : 3;
        return new int[]{0, 0, 0, 0x10 | state, position, doorInputs, 0, 0};
    }

    /**
     * The settings table: 32 entries, first the model's standard values (the NAB templates); the
     * relay's 212 entries start with no JIS headers and, from entry 29, the rows of the roster's
     * other units as the app writes them (RecordSet's row layout, from the master database). The
     * door controllers have counted 12345 open/close cycles (bytes 8-11) and keep two errors
     * (bytes 12-13).
     */
    private int[] table(int[] u) {
        int[] table = tables.get(id(u));
        if (table == null) {
            int[] standard = u[1] == 12 ? new int[]{0x04, 0x04, 0x05, 0x00, 0xD0, 0x07, 0x84, 0x03,
                    0x39, 0x30, 0x00, 0x00, 0x02, 0x03}
                    : u[2] == NSW ? new int[]{0x04, 0x02, 0x00, 0x00, 0x1A, 0x1A, 0x01, 0x0A, 0x05, 0x05, 0x0A, 0x01}
                    : new int[]{0x04, 0x02, 0x00, 0x00, 0x00, 0x00, 0x12};
            table = u[2] == RELAY ? new int[212] : Arrays.copyOf(standard, u[2] == AREA ? 52 : 32);
            if (u[2] == MOVING) {
                // it closes at 300 mm/s, within the completion inspection's limits; the averages
                // of its last run at these speeds
                table[1] = 3;
                table[14] = table[0] * 10;
                table[15] = table[1] * 10;
            }
            if (u[2] == AREA) {
                // 52 entries, the CRC of bytes 0-49 in bytes 50-51 (its menu 70), as the app writes it
                int crc = Toaster.calcCrc(table, 50);
                table[50] = crc >> 8;
                table[51] = crc & 0xFF;
            }
            for (int i = 0, at = 29; u[2] == RELAY && i < units.size(); i++) {
                if (units.get(i)[2] != RELAY) {
                    UnitInfo unit = MasterDatabase.getInstance().loadModelInfo(units.get(i)[2]);
                    unit.setExtraCounter(units.get(i)[0]);
                    unit.setPartCount(units.get(i)[1]);
                    System.arraycopy((int[]) ReflectionHelpers.callStaticMethod(RecordSet.class, "toBytes",
                            ClassParameter.from(UnitInfo.class, unit)), 0, table, at, 10);
                    at += 10;
                }
            }
            tables.put(id(u), table);
        }
        return table.clone();
    }

    private int record(int[] u, int type) {
        Integer v = records.get(id(u) + "/" + type);
        if (type == 50 && v == null) {
            return 0x0100 + firmware.size();
        }
        // the software revision: hardware revision 1 (record 55), revision count 99 (record 53)
        if ((type == 53 || type == 55) && v == null) {
            return type == 55 ? 1 : 99;
        }
        return v == null ? type : v;
    }

    /**
     * At the restart after an update (241) the unit runs the image it was sent and reads its
     * version from it: the image's record at address 0 (commands 0x11-0x13: 2-4 address bytes)
     * holds the hardware revision (record 55) and the revision count (53), two bytes each, high
     * byte first as in the .nsw header.
     */
    private void takeVersion(int[] u) {
        for (int[] block : firmware) {
            for (int i = 1; i + 1 < block.length; i += block[i + 1] + 2) {
                int n = block[i] - 0x0F;
                int at = i + 2 + n;
                if (n >= 2 && n <= 4 && block[i + 1] >= n + 5 && at + 4 <= block.length
                        && Arrays.stream(block, i + 2, at).allMatch(b -> b == 0)) {
                    records.put(id(u) + "/55", block[at] << 8 | block[at + 1]);
                    records.put(id(u) + "/53", block[at + 2] << 8 | block[at + 3]);
                }
            }
        }
    }

    /** Snapshot store: blocks of page type 0-7; index past the end answers n = 0. */
    private int[] page(int[] u, int type, int index) {
        List<int[]> blocks = pages.get(id(u) + "/" + type);
        if (blocks == null || index >= blocks.size()) {
            return new int[]{type, index, 0};
        }
        int[] block = blocks.get(index);
        return concat(new int[]{type, index, block.length}, block);
    }

    /** Adds a snapshot block (PacketFrame layout) to page type of unit (dac, smac). */
    public synchronized void addSnapshot(int dac, int smac, int type, int[] block) {
        pages.computeIfAbsent(dac + "/" + smac + "/" + type, k -> new ArrayList<>()).add(block);
    }

    /**
     * One snapshot fragment: [1] type and id, [2] sum of [3..], [3] length - 4, [4..7] time,
     * [8] flags, [9..12] serial, [13] fragment 1 of 1, then the values.
     */
    public static int[] snapshot(int type, int id, int values) {
        int[] block = new int[14 + values];
        block[1] = type << 5 | id;
        block[3] = block.length - 4;
        int[] time = {0x00, 0xF1, 0x53, 0x65};
        System.arraycopy(time, 0, block, 4, 4);
        block[9] = 12;
        block[13] = 0x11;
        for (int i = 14; i < block.length; i++) {
            block[i] = i % 7;
        }
        return summed(block);
    }

    /**
     * A counter snapshot taken age periods before the newest (page order, newest first): the
     * operations (values 0-3) grow to the newest's 12345 cycles of the table, more each period;
     * the total time (31-34) is 3 s an operation, the no-operation counts in, out and other
     * (71-82) one in 50, 40 and 100 operations.
     */
    private static int[] counters(int age) {
        int[] block = snapshot(0, 0, 101);
        long operations = 12345 - 1200 * age - 100 * age * age;
        long[][] values = {{0, operations}, {31, operations * 3}, {35, 0}, {39, 0},
                {71, operations / 50}, {75, operations / 40}, {79, operations / 100}};
        for (long[] v : values) {
            System.arraycopy(Toaster.toIntArray(true, v[1]), 0, block, 14 + (int) v[0], 4);
        }
        return summed(block);
    }

    /** Sets [2], the sum of [3..]. */
    private static int[] summed(int[] block) {
        int sum = 0;
        for (int i = 3; i < block.length; i++) {
            sum += block[i];
        }
        block[2] = sum & 0xFF;
        return block;
    }

    private int[] minMax(int[] u, int field) {
        return field == 16 ? new int[]{10, 10, 10, 10, 10, 10} : new int[]{90, 90, 90, 90, 90, 90};
    }

    private void stream(CommFrame r, int[] u, int command, boolean on) {
        String key = id(u) + "/" + command;
        if (on && streams.add(key)) {
            link.scheduler.scheduleWithFixedDelay(() -> {
                if (streams.contains(key)) {
                    answer(r, u, command, report(u, command), 0);
                } else {
                    throw new IllegalStateException("stream ended");
                }
            }, 500, 500, TimeUnit.MILLISECONDS);
        } else if (!on) {
            streams.remove(key);
            if (command == 17 && tests.remove(id(u))) {
                answer(r, u, 13, word(61, 255), 0);
            }
        }
    }

    private void answer(CommFrame r, int[] u, int command, int[] payload, int delay) {
        CommFrame f = new CommFrame();
        f.command = command;
        f.dac = u[0];
        f.smac = u[1];
        f.targetSmac = r.smac;
        f.bus = r.bus;
        f.unsolicited = 0;
        f.nonce = random.nextInt(8);
        f.payload = payload;
        f.length = payload.length;
        send(f, delay);
    }

    private void send(CommFrame f, int delay) {
        Link l = link;
        if (l != null) {
            l.post(framing.encode(f), delay);
        }
    }

    private static int[] word(int type, int value) {
        return new int[]{type, value & 0xFF, (value >> 8) & 0xFF, (value >> 16) & 0xFF, (value >>> 24)};
    }

    private static int[] concat(int[] a, int[] b) {
        int[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static String id(int[] u) {
        return u[0] + "/" + u[1];
    }

    // ---- the app's own framing code, driven from outside ----------------------------------

    /** PacketProtocol decodes what the app sends and encodes what the stand-in answers. */
    private static final class Framing {
        private final PacketProtocol protocol;
        private final List<CommFrame> decoded = new ArrayList<>();
        private int[] encoded;

        Framing() {
            Handler sink = new Handler(Looper.getMainLooper()) {
                @Override
                public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                    if (msg.what == 100) {
                        decoded.add((CommFrame) msg.obj);
                    }
                    return true;
                }
            };
            protocol = new PacketProtocol(sink);
            ReflectionHelpers.setField(protocol, "bluetoothClient", new BluetoothClient(null) {
                @Override
                public boolean write(int[] data) {
                    encoded = data;
                    return true;
                }
            });
            protocol.setCommandMode(true);
        }

        synchronized List<CommFrame> decode(int[] bytes, int size) {
            ReflectionHelpers.callInstanceMethod(protocol, "processBytes",
                    ClassParameter.from(int[].class, bytes), ClassParameter.from(int.class, size));
            List<CommFrame> frames = new ArrayList<>(decoded);
            decoded.clear();
            return frames;
        }

        synchronized byte[] encode(CommFrame frame) {
            protocol.send(frame);
            byte[] bytes = new byte[encoded.length];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) encoded[i];
            }
            return bytes;
        }
    }

    // ---- one connection: a reader thread and one writer thread that owns all writes ---------

    final class Link {
        private final PipedInputStream fromApp;
        private final PipedOutputStream toApp;
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in writer");
            t.setDaemon(true);
            return t;
        });
        private volatile boolean open = true;

        Link(PipedInputStream fromApp, PipedOutputStream toApp) {
            this.fromApp = fromApp;
            this.toApp = toApp;
            Thread reader = new Thread(this::read, "stand-in reader");
            reader.setDaemon(true);
            reader.start();
        }

        private void read() {
            byte[] buffer = new byte[1024];
            while (open) {
                int n;
                try {
                    n = fromApp.read(buffer);
                } catch (IOException e) {
                    // The app's writer threads come and go; the pipe reports that until the
                    // next write.
                    sleep();
                    continue;
                }
                if (n < 0) {
                    sleep();
                    continue;
                }
                int[] bytes = new int[n];
                for (int i = 0; i < n; i++) {
                    bytes[i] = buffer[i] & 0xFF;
                }
                for (CommFrame frame : framing.decode(bytes, n)) {
                    handle(frame);
                }
            }
        }

        void post(byte[] bytes, int delay) {
            if (!open) {
                return;
            }
            ScheduledFuture<?> ignored = scheduler.schedule(() -> {
                try {
                    toApp.write(bytes);
                    toApp.flush();
                } catch (IOException e) {
                    // the app's reader is gone
                }
            }, delay, TimeUnit.MILLISECONDS);
        }

        void close() {
            open = false;
            streams.clear();
            try {
                fromApp.close();
            } catch (IOException e) {
                // already closed
            }
            if (scheduler.isShutdown()) {
                // closed before, by the stand-in or by the app's socket
                return;
            }
            scheduler.execute(() -> {
                try {
                    toApp.close();
                } catch (IOException e) {
                    // already closed
                }
            });
            scheduler.shutdown();
        }

        private void sleep() {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                open = false;
            }
        }
    }
}
