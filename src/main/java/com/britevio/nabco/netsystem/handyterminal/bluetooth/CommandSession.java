/*
 * Runs a request-and-reply command protocol over a PacketProtocol transport: helpers build
 * CommFrames from newPacket, usually clear pendingPackets and send them, then a wait loop takes
 * queued replies until one passes matchesReply or the wakeAfter deadline sets stopped.
 * EventHandler queues incoming frames on message 100, wakes the waiter and forwards link events.
 * Results come back either as a StatusCode with value holders or as Messages to callbackHandler
 * built by requestRaw. Longer sequences run as inner threads on a single-thread executor and share
 * the one queue, stop flag and timer. sendRaw must come first, as it creates the executor and
 * opens the transport.
 */
package com.britevio.nabco.netsystem.handyterminal.bluetooth;

import android.os.Handler;
import android.os.Message;
import android.text.format.Time;

import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.display.ValueHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Every wait loop reads the same pendingPackets and stopped fields, so only one request may be
 * waiting at a time; the worker threads keep that order by sharing one executor thread, while the
 * public blocking methods run on the caller's thread.
 */
public class CommandSession {

  /**
   * Sent by requestClose as the data block together with marker 240.
   */
  private final static int PATTERN_ALTERNATE[] = {0xFF, 0x00, 0xAA, 0x55};
  /**
   * The same four bytes as PATTERN_ALTERNATE in reverse order, sent by requestClose with marker
   * 241.
   */
  private final static int PATTERN_INVERSE[] = {0x55, 0xAA, 0x00, 0xFF};
  // Handshake response table, indexed by the challenge value sent by the device (placeholder values).
  private final int[] dataTable = new int[272];

  /**
   * Replies in arrival order, added by EventHandler and taken from index 0 by the wait loops. Most
   * send helpers clear it just before sending, so a frame left from an earlier request cannot be
   * taken as the answer to the new one; helpers given a false clear flag keep it for a loop that
   * is still reading.
   */
  private List<CommFrame> pendingPackets = Collections.synchronizedList(new ArrayList<>());
  /**
   * The deadline armed by the last wakeAfter(true, ...) call; wakeAfter(false, ...) cancels it and
   * sets the field back to null.
   */
  private Timer timer = null;
  /**
   * Set by the deadline timer and by disconnectAll; each request sets it false before arming its
   * deadline, and its loops run only while it stays false.
   */
  private boolean stopped = false;
  /**
   * Loop condition of runSequence; closeDevice sets it before submitting StartThread, and
   * cancelPending and stopTimers clear it.
   */
  private boolean running = false;
  private PacketProtocol transport = null;
  /**
   * Which of the four slots answered the last state scan in sendAndWaitStates; ClearChannelsThread
   * reads a copy. Both accesses are synchronized on the session.
   */
  private boolean[] activeChannels = new boolean[4];
  /**
   * Unit address chosen by closeDevice; runSequence skips frames from any other dac, and
   * sendResetPair and sendCancelPair send to it.
   */
  private int address = 0;
  /**
   * Polling state set by sendQueryWithFlags and reset by stopRound; while polling is true
   * runSequence resends sendPollCommands at most once a second to targetId and channelIndex.
   */
  private boolean polling = false;
  private int targetId = 0;
  private int channelIndex = 0;
  /**
   * 0, 1 or 2, picking the form of the command 0x11 poll in sendPollCommands and of its stop form
   * in stopRound.
   */
  private int pollMode = 0;
  /**
   * Created by sendRaw and set back to null by disconnectAll; every method that starts a worker
   * thread needs it.
   */
  private ExecutorService executor = null;
  /**
   * Task handles for the cancellable workers: commandTask for SendThread and SleepThread,
   * pendingTask for the runSequence StartThread, auxTask for DateSetThread and monitorTask for
   * DateThread. Starting a new one cancels the old one with an interrupt.
   */
  private Future commandTask = null;
  private Future pendingTask = null;
  private Future auxTask = null;
  private Future monitorTask = null;
  /**
   * Written by EventHandler on its Looper thread and read by awaitPacketOrThrow on a worker
   * thread, hence volatile: true from link message 28 until the next 22.
   */
  private volatile boolean linkLost = false;
  /**
   * Receives the transport's messages; it is created with the session through the no-argument
   * Handler constructor, so the session has to be built on a thread that has an Android Looper.
   */
  private EventHandler responseHandler = new EventHandler(this);
  /**
   * Destination of every requestRaw Message; when it is null, the results of the asynchronous
   * methods are dropped.
   */
  private final Handler callbackHandler;

  /**
   * runStrokeMeasure reads this to end its measurement early. It is set through setActive and
   * by releaseChannel.
   */
  boolean suspended = false;

  /**
   * Only the transport is made here; the executor comes from sendRaw, and sendRaw also rebuilds
   * the transport if disconnectAll has cleared it.
   */
  public CommandSession(Handler paramHandler) {
    callbackHandler = paramHandler;
    transport = new PacketProtocol(responseHandler);
  }

  /**
   * Wakes threads blocked in awaitPacket or awaitPacketOrThrow; both wait on this session's
   * monitor, not on the synchronized list's own lock.
   */
  private synchronized void wakeWaiters() {
    notifyAll();
  }

  /**
   * Returns when a frame is queued or stopped is true, so callers check the queue size again
   * afterwards. An interrupt is caught and the wait resumes, so a thread cancelled here still
   * waits for the deadline timer.
   */
  private synchronized void awaitPacket() {
    while (pendingPackets.isEmpty() && !stopped) {
      try {
        wait();
      } catch (InterruptedException ignored) {
      }
    }
  }

  /**
   * Unlike awaitPacket this ignores stopped and returns only when a frame is queued. A silent unit
   * therefore leaves it blocked until the thread is interrupted. The interrupt is passed to the
   * caller as InterruptedException, which reports it as a cancel. A lost link (99/28) ends it the
   * same way until the next link (99/22).
   */
  private synchronized void awaitPacketOrThrow() throws InterruptedException {
    while (pendingPackets.isEmpty()) {
      if (linkLost) {
        throw new InterruptedException();
      }
      try {
        wait();
      } catch (InterruptedException e) {
        throw new InterruptedException();
      }
    }
  }

  /**
   * Used by runStrokeMeasure when payload[2] is 128 or more: the candidate is (256 - payload[2]) *
   * 10, kept only if larger than the running value. For payload[2] = 250 it is 60, so a running
   * value of 40 becomes 60 and 80 stays 80; the possible range is 10 to 1280.
   */
  private int computeTimeout(CommFrame paramCommFrame, int paramInt) {
    int i = (1 + (255 - paramCommFrame.payload[2])) * 10;
    if (paramInt < i) {
      paramInt = i;
    }
    return paramInt;
  }

  /**
   * Queue-clearing form of sendCommandWithQueue.
   */
  private CommFrame sendCommand(int bus, int dac, int smac, int type, int dataSize,
                                int isSet1, int isSet2, int status) {
    return sendCommandWithQueue(bus, dac, smac, type, dataSize, isSet1, isSet2, status, true);
  }

  /**
   * Builds a command 5 frame with a three-byte payload; the array length comes from
   * PacketProtocol.expectedLengths[5], which has to be at least three for the writes below.
   */
  private CommFrame sendCommandWithQueue(int bus, int dac, int smac, int type, int dataSize,
                                         int isSet1, int isSet2, int status,
                                         boolean shouldClearQueue) {
    CommFrame frame = newPacket();
    int[] payload = new int[PacketProtocol.expectedLengths[5]];
    frame.command = 5;
    frame.dac = dac;
    frame.bus = bus;
    frame.targetSmac = smac;
    frame.length = payload.length;

    // Packs three fields into one byte: bits 7-6 from isSet1, bit 5 from the lowest bit of
    // dataSize and bits 4-0 from type. For isSet1 = 2, dataSize = 0 and type = 26 the byte is 128
    // + 26 = 154.
    int lowBits = (((isSet1 << 6) & 0xc0) | ((dataSize << 5) & 0x20) | (type & 0x1f));
    payload[0] = lowBits;
    payload[1] = isSet2;
    payload[2] = status;

    frame.payload = payload;
    // Clearing comes before the send, so a reply to this frame, which can only arrive afterwards,
    // is never thrown away with the old ones.
    if (shouldClearQueue) {
      pendingPackets.clear();
    }
    transport.send(frame);
    return frame;
  }

  /**
   * Builds a command 4 frame with one payload byte. The fields are added without masks, so type
   * has to stay below 32 and isSet2 below 4 to keep them apart; for type 0x11, isSet2 3 and
   * dataSize 0 the byte is 96 + 17 = 113.
   */
  private CommFrame sendShortCommand(int bus, int dac, int smac, int type, int dataSize, int isSet2,
                                     boolean shouldClearQueue) {
    CommFrame frame = newPacket();
    int[] payload = new int[PacketProtocol.expectedLengths[4]];
    frame.command = 4;
    frame.dac = dac;
    frame.bus = bus;
    frame.targetSmac = smac;
    frame.length = payload.length;
    payload[0] = ((dataSize << 7) + (isSet2 << 5) + type);
    frame.payload = payload;
    if (shouldClearQueue) {
      pendingPackets.clear();
    }
    transport.send(frame);
    return frame;
  }

  /**
   * Queue-clearing form of sendShortCommand, with isSet passed on as its isSet2.
   */
  private CommFrame buildCommand(int bus, int dac, int smac, int type, int dataSize, int isSet) {
    return sendShortCommand(bus, dac, smac, type, dataSize, isSet, true);
  }

  /**
   * Queue-clearing form of sendCommandWithDataFlag.
   */
  private CommFrame sendCommandWithData(int bus, int dac, int smac, int type, int[] dataBlock) {
    return sendCommandWithDataFlag(bus, dac, smac, type, dataBlock, true);
  }

  /**
   * Builds command 12: the payload is type followed by dataBlock, so a four-entry block gives a
   * length of five. The block is copied into a new array, so the caller may reuse it.
   */
  private CommFrame sendCommandWithDataFlag(int bus, int dac, int smac, int type, int[] dataBlock,
                                            boolean clearFlag) {
    CommFrame frame = newPacket();
    int[] payload = new int[1 + dataBlock.length];
    frame.command = 12;
    frame.dac = dac;
    frame.bus = bus;
    frame.targetSmac = smac;
    frame.length = payload.length;
    payload[0] = type;
    System.arraycopy(dataBlock, 0, payload, 1, dataBlock.length);
    frame.payload = payload;
    if (clearFlag) {
      pendingPackets.clear();
    }
    transport.send(frame);
    return frame;
  }

  /**
   * Builds command 21 for bus 3 with the same type-then-data layout as command 12;
   * sendTimedCommand waits for its reply.
   */
  private CommFrame sendCommandWithPayload(int dac, int smac, int type, int[] payload) {
    CommFrame frame = newPacket();
    int[] data = new int[1 + payload.length];
    frame.command = 21;
    frame.dac = dac;
    frame.bus = 3;
    frame.targetSmac = smac;
    frame.length = data.length;
    data[0] = type;
    System.arraycopy(payload, 0, data, 1, payload.length);
    frame.payload = data;
    pendingPackets.clear();
    transport.send(frame);
    return frame;
  }

  /**
   * Builds command 23 for bus 3 with the caller's array itself as the payload and n as the length;
   * writeFrames and sendFrameSet pass a toPayload result.
   */
  private CommFrame sendRawCommand(int dac, int smac, int[] payload, int n) {
    CommFrame frame = newPacket();
    frame.command = 23;
    frame.dac = dac;
    frame.bus = 3;
    frame.targetSmac = smac;
    frame.length = n;
    frame.payload = payload;
    pendingPackets.clear();
    transport.send(frame);
    return frame;
  }

  /**
   * Sends a read-packet carrying expected, then waits up to 2 s for a command 30 reply from the
   * same dac and smac whose first byte echoes type. ACK means the four-byte value in the reply
   * equals expected, NACK that it differs; replies of other kinds are dropped while waiting.
   */
  private StatusCode sendCheckCommand(int dac, int smac, int type, int expected) {
    CommFrame sent = buildReadPacket(dac, smac, type, expected);
    setStopped(false);
    wakeAfter(true, 2000);
    while (!stopped) {
      awaitPacket();
      if (pendingPackets.size() == 0) {
        continue;
      }
      CommFrame reply = pendingPackets.get(0);
      pendingPackets.remove(0);
      if (matchesReply(sent, reply, 3, 30) && reply.payload[0] == type) {
        int value = readWord(reply.payload);
        wakeAfter(false, 0);
        return value == expected ? StatusCode.ACK : StatusCode.NACK;
      }
    }
    // The deadline has already fired here, so there is no timer left to cancel.
    return StatusCode.TIMEOUT;
  }

  /**
   * Asks for one list entry: command 5 of type 26, with the low three bits of type plus bit 3 as
   * the second byte and index as the third. A reply counts when its command is 26, it comes from
   * the same dac and smac, and matchesHeader finds the same type bits and index.
   */
  private StatusCode sendRequestForData(int dac, int smac, int type, int index,
                                        ValueHolder<int[]> valueHolder) {
    // (type & 0x07 | 8) sets bit 3 over the low three bits: type 3 gives 11 and type 12 gives 12;
    // the reply echoes the type bits without bit 3.
    CommFrame sent = sendCommand(3, dac, smac, 26, 0, 2, (type & 0x07 | 8) & 0xff, index);
    setStopped(false);
    wakeAfter(true, 2000);
    while (!stopped) {
      awaitPacket();
      if (pendingPackets.size() != 0) {
        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);
        if (matchesReply(sent, reply, 3, 26) && matchesHeader(reply.payload, type, index)) {
          wakeAfter(false, 0);
          // payload[2] gives the data length. matchesHeader also accepts 0; an empty array is then
          // stored, and requestPage takes that as the end of the list.
          int[] response = new int[reply.payload[2]];
          System.arraycopy(reply.payload, 3, response, 0, response.length);
          valueHolder.setValue(response);
          return StatusCode.ACK;
        }
      }
    }
    return StatusCode.TIMEOUT;
  }

  /**
   * Starts a command 12 query of type 0x34 with index and collects the replies as {dac, smac,
   * value}, matched by dac only. A value of 0 ends with SUSPEND and -1 with NACK; on bus 3 the
   * first other reply ends with ACK, elsewhere each reply re-arms a 1.2 s window and the list is
   * sorted once a window passes silent.
   */
  private StatusCode collectResponses(int bus, int dac, int smac, int index,
                                      ArrayList<int[]> out) {
    CommFrame sent = sendCommandWithData(bus, dac, smac, 0x34, new int[]{0x09, index, 0, 0});
    setStopped(false);
    int timeout = 2000;
    outer:
    while (true) {
      wakeAfter(true, timeout);
      while (!stopped) {
        awaitPacket();
        if (pendingPackets.size() != 0) {
          CommFrame reply = pendingPackets.get(0);
          pendingPackets.remove(0);
          if (matchesReply(sent, reply, 2, 13) && reply.payload[0] == 0x34) {
            int value = readValue(reply.payload);
            if (value == 0) {
              wakeAfter(false, 0);
              return StatusCode.SUSPEND;
            }
            if (value == -1) {
              wakeAfter(false, 0);
              return StatusCode.NACK;
            }
            int[] packet = {reply.dac, reply.smac, value};
            if (out != null) {
              out.add(packet);
            }
            wakeAfter(false, 0);
            if (bus == 3) {
              return StatusCode.ACK;
            }
            setStopped(false);
            timeout = 1200;
            continue outer;
          }
        }
      }
      // A silent window also ends here with ACK, even when nothing was added, so callers tell that
      // case apart by an empty list.
      if (out != null) {
        Collections.sort(out, new PacketOrderComparator());
      }
      return StatusCode.ACK;
    }
  }

  /**
   * Reads one record: command 0x1C with type as marker, then up to 2 s for a command 30 reply from
   * the same dac and smac whose first byte is type. The record is the reply without that byte,
   * expectedLengths[30] - 1 entries long; several public read methods are this call with a fixed
   * type.
   */
  private StatusCode readRecord(int dac, int smac, int type, ValueHolder<int[]> valueHolder) {
    CommFrame sent = buildAddressPacket(3, dac, smac, type);
    setStopped(false);
    wakeAfter(true, 2000);
    while (!stopped) {
      awaitPacket();
      if (pendingPackets.size() != 0) {
        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);
        if (matchesReply(sent, reply, 3, 30) && reply.payload[0] == type) {
          wakeAfter(false, 0);
          int[] response = new int[PacketProtocol.expectedLengths[30] - 1];
          System.arraycopy(reply.payload, 1, response, 0, response.length);
          valueHolder.setValue(response);
          return StatusCode.ACK;
        }
      }
    }
    return StatusCode.TIMEOUT;
  }

  /**
   * Watches a running operation until the unit reports its end, in up to five rounds of 2 s. Each
   * pass sends the keep-alive byte 0xAA and takes one frame; a command 13 reply to cmd ends the
   * wait, while info, write and frame reports arriving meanwhile go on to callbackHandler as what
   * 21. A round without an ending resends the status queries and counts toward the five; an
   * interrupt or a lost link ends with CANCELED.
   */
  private StatusCode waitForFinish(int dac, int index, int cmd, boolean extra) {
    CommFrame finishInfo = new CommFrame();
    int[] arg = new int[]{0xAA};
    finishInfo.dac = dac;
    finishInfo.targetSmac = index;

    int dataLength;
    // Units 12 and 13 are watched for command 16 and all others for command 8; the same number is
    // the info type requested again after each round.
    if ((index == 0x0c) || (index == 0x0d)) {
      dataLength = 0x10;
    } else {
      dataLength = 0x08;
    }

    HtLogger.logData("waiting finish cmd");

    int timeout = 0;
    while (timeout < 5) {
      try {
        setStopped(false);
        wakeAfter(true, 2000);

        while (!stopped) {
          transport.sendRaw(arg);
          if (pendingPackets.isEmpty()) {
            awaitPacketOrThrow();
          }

          if (pendingPackets.size() != 0) {
            CommFrame reply = pendingPackets.get(0);
            pendingPackets.remove(0);
            MessagePayload messagePayload = new MessagePayload();
            messagePayload.slot = reply.dac;
            messagePayload.code = reply.smac;
            messagePayload.extra = reply.bus;
            if (reply.smac == 0 && reply.command == 3
                && reply.payload[0] == 0) {
              int msg = reply.payload[1];
            }

            if (matchesReply(finishInfo, reply, 3, 13) &&
                reply.payload[0] == cmd) {

              int response = readValue(reply.payload);
              HtLogger.logData("get cmd:" + cmd + " response: " + response);
              // For 61, 255 is the end, 0 only an acceptance that keeps the wait going without
              // re-arming the deadline, and any other value a refusal.
              if (cmd == 61) {
                HtLogger.logData("get testoperation:" + cmd + " response: " + response);
                if (response == 255) {
                  wakeAfter(false, 0);
                  HtLogger.flush();
                  return StatusCode.ACK;
                }
                if (response == 0) {
                  continue;
                }
                wakeAfter(false, 0);
                return StatusCode.NACK;
              }
              // Replies to other cmd values are dropped; only 61, 62 and 63 can end the wait.
              if (cmd != 62 && cmd != 63) {
                continue;
              }
              HtLogger.logData("get measure stroke:" + cmd + " response: " + response);
              wakeAfter(false, 0);
              // For 62 and 63, -1 gives NACK, 1 STROKEERR and 2 BEAMERR; any other value, such as
              // 0, counts as success.
              if (response == -1) {
                wakeAfter(false, 0);
                return StatusCode.NACK;
              }
              if (response == 1) {
                wakeAfter(false, 0);
                return StatusCode.STROKEERR;
              }
              if (response == 2) {
                wakeAfter(false, 0);
                return StatusCode.BEAMERR;
              }

              wakeAfter(false, 0);
              return StatusCode.ACK;
            }

            // An info report restarts the 2 s window and sets the round count back to zero, so a
            // unit that keeps reporting keeps the wait alive.
            if (matchesReply(finishInfo, reply, 3, dataLength)) {
              HtLogger.logData("get doorinfo or inputinfo: msg:" + reply.command + " data: " +
                             Arrays.toString(reply.payload));
              if (dataLength == 16) {
                if (extra) {
                  // Bits 5-4 of the fourth byte must equal 1 when extra is set: 0x15 passes, while
                  // 0x25 gives 2 and so SYSTEMERR.
                  int flag = reply.payload[3] >> 4 & 0x03;
                  if (flag != 1) {
                    wakeAfter(false, 0);
                    return StatusCode.SYSTEMERR;
                  }
                }

                messagePayload.extendedData = reply.payload;
                requestRaw(21, 0, 13, messagePayload);
              } else {
                messagePayload.extraData = reply.payload;
                // Command 8 info is passed on except from units 12 and 13 on bus 3; runSequence
                // applies the same rule.
                boolean isMeasure = ((messagePayload.code != 12) && (messagePayload.code != 13))
                                    || (reply.bus != 3);
                if (isMeasure) {
                  requestRaw(21, 0, 12, messagePayload);
                }
              }

              wakeAfter(false, 0);
              setStopped(false);
              wakeAfter(true, 2000);
              timeout = 0;
              continue;
            }

            // Sensor area reports on command 17 are logged and skipped, without restarting the
            // window.
            if (matchesReply(finishInfo, reply, 3, 17)) {
              HtLogger.logData("get sensorarea info: dac:" + reply.dac + " smac " + reply.smac);
              continue;
            }

            // isReplyTo takes only frames with kind 1 and reply 0; those carrying neither status
            // flag are forwarded as what 21 with code 19.
            if (isReplyTo(finishInfo, reply, 2, 3)) {
              if (hasNoFlags(reply)) {
                messagePayload.writeData = reply.payload;
                requestRaw(21, 0, 19, messagePayload);
              }
              continue;
            }

            // Frame reports on command 15 from the same dac are passed on with code 15.
            if (matchesReply(finishInfo, reply, 2, 15)) {
              messagePayload.frameData = reply.payload;
              requestRaw(21, 0, 15, messagePayload);
            }
          }
        }

        // A window passed without an ending: the three status queries go out without clearing the
        // queue, so frames already queued are still read in the next round.
        timeout++;
        sendShortCommand(3, dac, index, dataLength, 0, 0, false);
        sendShortCommand(2, dac, 0, 8, 0, 0, false);
        sendCommandWithQueue(2, dac, 0, 15, 0, 2, 255, 255, false);
        HtLogger.logData("timeout cnt:" + timeout);

      } catch (InterruptedException localInterruptedException) {
        HtLogger.logData("InterruptedException cancel operation");
        wakeAfter(false, 0);
        return StatusCode.CANCELED;
      }
    }

    // Five rounds in a row ended without an ending or an info report.
    HtLogger.logData("timeout!");
    return StatusCode.TIMEOUT;
  }

  /**
   * Sends command 12 of type with dataBlock, or four zeros when it is null, and waits up to 5 s
   * for a command 13 reply from the same dac and smac that echoes type. The four-byte value
   * decides: 0 is ACK, -1 NACK, anything else SYSTEMERR; result, when given, receives the value on
   * ACK.
   */
  private StatusCode sendCommandForResult(int dac, int smac, int type, int[] dataBlock,
                                          ValueHolder<Integer> result) {
    CommFrame sent = sendCommandWithData(3, dac, smac, type, dataBlock == null ?
        new int[]{0, 0, 0, 0} : dataBlock);
    setStopped(false);
    wakeAfter(true, 5000);
    while (!stopped) {
      awaitPacket();
      if (pendingPackets.size() == 0) {
        continue;
      }
      CommFrame reply = pendingPackets.get(0);
      pendingPackets.remove(0);
      if (matchesReply(sent, reply, 3, 13) && reply.payload[0] == type) {
        int value = readValue(reply.payload);
        // For type 56 a value such as 0x0105 has its upper 16 bits clear and counts as success;
        // readValues splits it into flag and count.
        if (value == 0 || (type == 56 && (-65536 & value) == 0)) {
          wakeAfter(false, 0);
          if (result != null) {
            int keySet = value;
            result.setValue(keySet);
          }
          return StatusCode.ACK;
        }

        wakeAfter(false, 0);
        if (value == -1) {
          return StatusCode.NACK;
        }
        return StatusCode.SYSTEMERR;
      }
    }
    return StatusCode.TIMEOUT;
  }

  /**
   * Scans units with command 0x31 when fullCheck is set, else 0x30, and splits the answers into
   * two lists by UnitInfo.isReserved; replies from any address match. A value of 0 ends with
   * SUSPEND and -1 with NACK; on bus 3 the first answer ends with ACK, elsewhere the first window
   * is 3 s and each answer re-arms a 1.2 s window, after which both lists are sorted.
   */
  private StatusCode sendBatchCommand(boolean fullCheck, int bus, int dac, int smac,
                                      ArrayList<int[]> out1, ArrayList<int[]> out2) {
    int cmd = fullCheck ? 0x31 : 0x30;
    int[] menu = {0, 0, 0, 0};

    // Only a bus 3 request sets the first data entry to 1.
    if (bus == 3) {
      menu[0] = 1;
    }

    CommFrame sent = sendCommandWithData(bus, dac, smac, cmd, menu);
    setStopped(false);

    int timeout = 3000;

    outer:
    while (true) {
      wakeAfter(true, timeout);

      while (!stopped) {
        if (pendingPackets.isEmpty()) {
          awaitPacket();
        }

        if (pendingPackets.size() != 0) {
          CommFrame reply = pendingPackets.get(0);
          pendingPackets.remove(0);

          boolean validReply = matchesReply(sent, reply, 0, 13) && (reply.payload[0] == cmd);
          if (!validReply) {
            continue;
          }

          int response = readValue(reply.payload);

          if (response == 0) {
            wakeAfter(false, 0);
            return StatusCode.SUSPEND;
          }

          if (response == -1) {
            wakeAfter(false, 0);
            return StatusCode.NACK;
          }

          int[] packet = {reply.dac, reply.smac, response};

          // A null list drops its share: readDeviceList(flag, out) and fetchDevices lose the
          // reserved answers, while sendPrepareRequest passes one list for both and keeps every
          // answer.
          if (UnitInfo.isReserved(response)) {
            if (out2 != null) {
              out2.add(packet);
            }
          } else {
            if (out1 != null) {
              out1.add(packet);
            }
          }

          wakeAfter(false, 0);

          if (bus == 3) {
            return StatusCode.ACK;
          }

          setStopped(false);
          timeout = 1200;
          continue outer;
        }
      }

      if (out1 != null) {
        Collections.sort(out1, new PacketOrderComparator());
      }

      if (out2 != null) {
        Collections.sort(out2, new PacketOrderComparator());
      }

      return StatusCode.ACK;
    }
  }

  /**
   * schedule true installs a new daemon Timer that sets stopped and wakes waiters after delay ms.
   * An earlier timer is left to fire, as a wait on another thread may have only that one.
   * schedule false cancels the current timer and ignores the delay, so calls such as
   * wakeAfter(false, 3000) only cancel.
   */
  private void wakeAfter(boolean schedule, int delay) {
    if (schedule) {
      if (timer != null) {
        timer = null;
      }
      timer = new Timer(true);
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          setStopped(true);
          wakeWaiters();
        }
      }, delay);
    } else if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Copies the first four entries, and leaves activeChannels unchanged when fewer than four are
   * given.
   */
  private synchronized void applyChannels(boolean[] channels) {
    if (activeChannels.length <= channels.length) {
      System.arraycopy(channels, 0, activeChannels, 0, activeChannels.length);
    }
  }

  /**
   * Scans slot states: command 12 with cmd and four zeros, then collects command 13 replies
   * echoing cmd, for a first 3 s and 1.2 s after each. A -1 value ends with code 3 and a reply
   * from smac 31 with code 9; otherwise a quiet window ends with code 0 carrying the slots that
   * answered, and those slots become activeChannels.
   */
  private boolean sendAndWaitStates(int bus, int dac, int cmd, int callIfSuccess,
                                    int callIfFailure) {
    MessagePayload payload = new MessagePayload();
    boolean[] stateResults = {false, false, false, false};

    CommFrame finishInfo = sendCommandWithData(bus, dac, 0, cmd, new int[]{0, 0, 0, 0});
    setStopped(false);
    int timeout = 3000;

    outer:
    while (true) {
      wakeAfter(true, timeout);
      while (!stopped) {
        if (pendingPackets.isEmpty()) {
          awaitPacket();
        }
        if (pendingPackets.size() == 0) {
          continue;
        }
        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);
        if (!matchesReply(finishInfo, reply, bus, 13) || reply.payload[0] != cmd) {
          continue;
        }

        int response = readValue(reply.payload);

        if (response == -1) {
          wakeAfter(false, 0);
          requestRaw(callIfSuccess, callIfFailure, 3, null);
          return false;
        }

        if (reply.smac == 31) {
          wakeAfter(false, 0);
          requestRaw(callIfSuccess, callIfFailure, 9, null);
          return false;
        }

        // A slot is marked only for a reply with unsolicited 0 whose value UnitInfo.isReserved
        // rejects; reply.dac indexes the four-entry array, so it has to be 0 to 3.
        if ((reply.unsolicited == 0) && !UnitInfo.isReserved(response)
            && !stateResults[reply.dac]) {
          stateResults[reply.dac] = true;
        }

        wakeAfter(false, 0);
        setStopped(false);
        timeout = 1200;
        continue outer;
      }

      payload.allSlots = stateResults;
      applyChannels(stateResults);
      requestRaw(callIfSuccess, callIfFailure, 0, payload);
      return true;
    }
  }

  /**
   * Sends the read-packet and compares the four-byte value of the command 30 reply with expected:
   * code 0 on equality, 3 on a difference, 6 when no reply comes within 2 s. With expected 0 the
   * request goes out as command 0x1D.
   */
  private boolean sendAndWaitAck6(int dac, int smac, int type, int expected, int callIfSuccess,
                                  int callIfFailure) {
    CommFrame finishInfo = buildReadPacket(dac, smac, type, expected);
    setStopped(false);
    wakeAfter(true, 2000);
    while (!stopped) {
      if (pendingPackets.isEmpty()) {
        awaitPacket();
      }
      if (pendingPackets.size() == 0) {
        continue;
      }
      CommFrame reply = pendingPackets.get(0);
      pendingPackets.remove(0);
      if (matchesReply(finishInfo, reply, 3, 30) && reply.payload[0] == type) {
        int flag = readWord(reply.payload);
        wakeAfter(false, 0);
        if (flag == expected) {
          requestRaw(callIfSuccess, callIfFailure, 0, null);
          return true;
        }
        requestRaw(callIfSuccess, callIfFailure, 3, null);
        return false;
      }
    }
    requestRaw(callIfSuccess, callIfFailure, 6, null);
    return false;
  }

  /**
   * Runs the single-entry request at least once and up to retries times in all; with 2, an entry
   * gets two 2 s windows, so up to about 4 s, before giving up.
   */
  private boolean sendWithRetry(int dac, int smac, int cmd1, int verifyCmd, ValueHolder<int[]> responseBuffer, int retries) {
    int count = 0;
    do {
      StatusCode result = sendRequestForData(dac, smac, cmd1, verifyCmd, responseBuffer);

      if (result == StatusCode.ACK) {
        return true;
      }
      count++;
    } while (count < retries);

    return false;
  }

  /**
   * Writes or reads a data block and checks the answer. For type 0x15 a checksum goes into data
   * and the block is sent as command 0x15; any other type sends a command 4 read of type 0x14. The
   * command 0x14 reply, within 3 s, has to echo the written bytes outside the checksum (else code
   * 8) and pass the checksum check up to crcOffset + 2 (else code 21); success is code 0 with the
   * reply bytes.
   */
  private boolean sendDataCommand(int dac, int smac, int crcOffset, int length, int[] data,
                                  int type, int callIfSuccess, int callIfFailure) {

    MessagePayload payload = new MessagePayload();
    CommFrame finishInfo;

    if (type == 0x15) {
      // The checksum is stored high byte first in the two entries at crcOffset, for example 0x1234
      // as 0x12 then 0x34, and this changes the caller's array.
      int checksum = Toaster.calcCrc(data, crcOffset);
      data[crcOffset] = checksum >> 8 & 0x00FF;
      data[crcOffset + 1] = checksum & 0x00FF;
      finishInfo = sendRawPayload(dac, smac, data, length);
    } else {
      finishInfo = buildCommand(3, dac, smac, 0x14, 0, 0);
    }

    setStopped(false);
    wakeAfter(true, 3000);

    while (!stopped) {
      if (pendingPackets.isEmpty()) {
        awaitPacket();
      }

      if (pendingPackets.size() == 0) {
        continue;
      }

      CommFrame reply = pendingPackets.get(0);
      pendingPackets.remove(0);

      if (matchesReply(finishInfo, reply, 3, 0x14)) {
        if (type == 0x15) {
          for (int i = 0; i < length; i++) {
            boolean isChecksumField = (i == crcOffset) || (i == crcOffset + 1);
            if (!isChecksumField) {
              if (data[i] != reply.payload[i]) {
                requestRaw(callIfSuccess, callIfFailure, 8, null);
                wakeAfter(false, 3000);

                return false;
              }
            }
          }
        }

        // The read path checks the checksum as well, so crcOffset has to fit the reply even when
        // nothing was written.
        boolean isValid = Toaster.checkCrc(reply.payload, crcOffset + 2);
        if (!isValid) {
          wakeAfter(false, 3000);
          payload.statusData = Arrays.copyOf(reply.payload, reply.length);
          requestRaw(callIfSuccess, callIfFailure, 21, payload);
          return false;
        }

        payload.statusData = Arrays.copyOf(reply.payload, reply.length);
        wakeAfter(false, 3000);
        requestRaw(callIfSuccess, callIfFailure, 0, payload);
        return true;
      }
    }

    requestRaw(callIfSuccess, callIfFailure, 6, null);
    return false;
  }

  /**
   * Same as sendDataCommand without checksums: a write must be echoed byte for byte in all length
   * entries, and the window is 2 s.
   */
  private boolean sendDataCommandWithAck(int dac, int smac, int length, int[] data,
                                         int type, int callIfSuccess, int callIfFailure) {
    MessagePayload payload = new MessagePayload();

    CommFrame finishInfo;
    if (type == 0x15) {
      finishInfo = sendRawPayload(dac, smac, data, length);
    } else {
      finishInfo = buildCommand(3, dac, smac, 0x14, 0, 0);
    }

    setStopped(false);
    wakeAfter(true, 2000);

    while (!stopped) {
      if (pendingPackets.isEmpty()) {
        awaitPacket();
      }

      if (pendingPackets.size() == 0) {
        continue;
      }

      CommFrame reply = pendingPackets.get(0);
      pendingPackets.remove(0);

      if (matchesReply(finishInfo, reply, 3, 0x14)) {
        if (type == 0x15) {
          for (int i = 0; i < length; i++) {
            if (data[i] != reply.payload[i]) {
              requestRaw(callIfSuccess, callIfFailure, 8, null);
              wakeAfter(false, 2000);
              return false;
            }
          }
        }

        payload.statusData = Arrays.copyOf(reply.payload, reply.length);
        wakeAfter(false, 2000);
        requestRaw(callIfSuccess, callIfFailure, 0, payload);
        return true;
      }
    }

    requestRaw(callIfSuccess, callIfFailure, 6, null);
    return false;
  }

  /**
   * Follows a started run like waitForFinish but reports each outcome through requestRaw. For 61
   * only 255 is success and any other value gives code 3; for 62 and 63, -1 gives 3, 1 gives 5, 2
   * gives 4 and others 0, with 2 still returning true. Info reports restart the window; after five
   * silent rounds it reports 6, and an interrupt or lost link reports 10.
   */
  private boolean sendEnableCommand(int dac, int smac, int type, boolean flag, int callIfSuccess,
                                    int callIfFailure) {
    MessagePayload payload = new MessagePayload();
    CommFrame finishInfo = new CommFrame();
    int[] commandData = {0xAA};
    finishInfo.dac = dac;
    finishInfo.targetSmac = smac;
    // The watched info command is 16 for units 12 and 13 and 8 for all others.
    int flag1 = smac == 12 || smac == 13 ? 16 : 8;

    HtLogger.logData("waiting finish cmd");

    int timeout = 0;
    while (true) {
      if (timeout >= 5) {
        HtLogger.logData("timeout!");
        requestRaw(callIfSuccess, callIfFailure, 6, null);
        return false;
      }

      try {
        setStopped(false);
        wakeAfter(true, 2000);

        while (!stopped) {
          transport.sendRaw(commandData);
          if (pendingPackets.isEmpty()) {
            awaitPacketOrThrow();
          }

          if (pendingPackets.size() != 0) {
            CommFrame reply = pendingPackets.get(0);
            pendingPackets.remove(0);
            if (matchesReply(finishInfo, reply, 3, 13) && reply.payload[0] == type) {
              int response = readValue(reply.payload);
              HtLogger.logData("get cmd:" + type + " response: " + response);
              if (type == 61) {
                HtLogger.logData("get testoperation:" + type + " response: " + response);
                if (response == 255) {
                  wakeAfter(false, 0);
                  requestRaw(callIfSuccess, callIfFailure, 0, null);
                  return true;
                }

                wakeAfter(false, 0);
                requestRaw(callIfSuccess, callIfFailure, 3, null);
                return false;
              } else if (type == 62 || type == 63) {
                HtLogger.logData("get measure stroke:" + type + " response: " + response);
                wakeAfter(false, 0);
                if (response == -1) {
                  wakeAfter(false, 0);
                  requestRaw(callIfSuccess, callIfFailure, 3, null);
                  return false;
                }
                if (response == 1) {
                  wakeAfter(false, 0);
                  requestRaw(callIfSuccess, callIfFailure, 5, null);
                  return false;
                }
                if (response == 2) {
                  wakeAfter(false, 0);
                  requestRaw(callIfSuccess, callIfFailure, 4, null);
                  return true;
                }
                wakeAfter(false, 0);
                requestRaw(callIfSuccess, callIfFailure, 0, null);
                return true;
              }

              continue;
            }

            if (matchesReply(finishInfo, reply, 3, flag1)) {
              HtLogger.logData("get doorinfo or inputinfo: msg:" + reply.command + " data: " +
                             Arrays.toString(reply.payload));
              // Only command 16 info is checked, and only when flag is set: bits 5-4 of the fourth
              // byte other than 1 end with code 9.
              if (flag1 == 16 && flag) {
                int keyState = reply.payload[3] >> 4 & 0x03;
                if (keyState != 1) {
                  wakeAfter(false, 0);
                  requestRaw(callIfSuccess, callIfFailure, 9, null);
                  return false;
                }
              }

              wakeAfter(false, 0);
              setStopped(false);
              wakeAfter(true, 2000);
              timeout = 0;
              continue;
            }

            // Sensor area reports go on as code 14 with the unit data, without ending the wait or
            // restarting the window.
            if (matchesReply(finishInfo, reply, 3, 17)) {
              HtLogger.logData("get sensorarea info: dac:" + reply.dac + " smac " + reply.smac);
              payload.slot = reply.dac;
              payload.code = reply.smac;
              payload.unitData = reply.payload;
              requestRaw(callIfSuccess, callIfFailure, 14, payload);
            }
          }
        }

        // Each silent window requests the info again, without clearing the queue.
        sendShortCommand(3, dac, smac, flag1, 0, 0, false);
        timeout++;
        HtLogger.logData("timeout cnt:" + timeout);
      } catch (InterruptedException localInterruptedException) {
        HtLogger.logData("InterruptedException cancel operation");
        wakeAfter(false, 0);
        requestRaw(callIfSuccess, callIfFailure, 10, null);
        return false;
      }
    }
  }

  /**
   * Sends command 12 of type 0x33 with data and reads the high four bits of the fifth reply byte:
   * 0 is success and any other level gives code 3, so a byte of 0x30 gives level 3 and code 3. No
   * reply within 2 s gives 6.
   */
  private boolean sendLevelQuery(int dac, int smac, int[] data, int callIfSuccess, int callIfFailure) {
    int keyA = 0;
    CommFrame finishInfo = sendCommandWithData(3, dac, smac, 0x33, data);
    setStopped(false);
    wakeAfter(true, 2000);
    while (!stopped) {
      if (pendingPackets.isEmpty()) {
        awaitPacket();
      }
      if (pendingPackets.size() != 0) {
        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);
        if (matchesReply(finishInfo, reply, 3, 13) && reply.payload[0] == 0x33) {
          int level = reply.payload[4] >> 4 & 0x0f;
          wakeAfter(false, 0);
          keyA = level;
          if (keyA == 0) {
            requestRaw(callIfSuccess, callIfFailure, 0, null);
            return true;
          }
          requestRaw(callIfSuccess, callIfFailure, 3, null);
          return false;
        }
      }
    }
    requestRaw(callIfSuccess, callIfFailure, 6, null);
    return false;
  }

  /**
   * Writes a frame table as command 23 and waits up to 3 s for a command 22 reply with a valid
   * checksum, passing over replies that fail isValidFrame. Code 0 when the frames read back equal
   * the ones sent, else 8.
   */
  private boolean sendFrameSet(int dac, int smac, Frame[] frames, int callIfSuccess,
                               int callIfFailure) {
    int[] payload = toPayload(frames);
    CommFrame finishInfo = sendRawCommand(dac, smac, payload, payload.length);
    setStopped(false);
    wakeAfter(true, 3000);
    while (!stopped) {
      if (pendingPackets.isEmpty()) {
        awaitPacket();
      }
      if (pendingPackets.size() != 0) {
        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);
        if (matchesReply(finishInfo, reply, 3, 22) && isValidFrame(reply.payload)) {
          if (framesEqual(frames, toDescriptors(reply.payload))) {
            requestRaw(callIfSuccess, callIfFailure, 0, null);
            wakeAfter(false, 3000);
            return true;
          }
          requestRaw(callIfSuccess, callIfFailure, 8, null);
          wakeAfter(false, 3000);
          return false;
        }
      }
    }
    requestRaw(callIfSuccess, callIfFailure, 6, null);
    return false;
  }

  /**
   * Same exchange as collectResponses, reported through requestRaw instead: 0 gives code 2, -1
   * code 3, and a quiet window code 0 with every {dac, smac, value} collected, in arrival order.
   */
  private boolean sendSlotList(int dac, int[] data, int callIfSuccess, int callIfFailure) {
    MessagePayload payload = new MessagePayload();
    ArrayList<int[]> results = new ArrayList<>();

    CommFrame finishInfo = sendCommandWithData(0, dac, 0, 0x34, data);
    setStopped(false);

    int timeout = 2000;

    outer:
    while (true) {
      wakeAfter(true, timeout);

      while (!stopped) {
        if (pendingPackets.isEmpty()) {
          awaitPacket();
        }

        if (pendingPackets.size() != 0) {
          CommFrame reply = pendingPackets.get(0);
          pendingPackets.remove(0);
          if (matchesReply(finishInfo, reply, 2, 13) && reply.payload[0] == 0x34) {
            int value = readValue(reply.payload);

            if (value == 0) {
              wakeAfter(false, 0);
              requestRaw(callIfSuccess, callIfFailure, 2, null);
              return false;
            }

            if (value == -1) {
              wakeAfter(false, 0);
              requestRaw(callIfSuccess, callIfFailure, 3, null);
              return false;
            }

            results.add(new int[]{reply.dac, reply.smac, value});

            wakeAfter(false, 0);
            setStopped(false);
            timeout = 1200;
            continue outer;
          }
        }
      }

      payload.frames = results;
      requestRaw(callIfSuccess, callIfFailure, 0, payload);
      return true;
    }
  }

  /**
   * True unless statusA or statusB equals 1.
   */
  private boolean hasNoFlags(CommFrame paramCommFrame) {
    return (paramCommFrame.statusB != 1) && (paramCommFrame.statusA != 1);
  }

  /**
   * Key frames that are not replies never match, and the command must be the expected one. bus
   * picks the address check: 0 takes any source, any other value turns away frames whose
   * unsolicited is 1, 2 also needs the sent dac, 3 the sent dac and targetSmac. For a frame to dac
   * 1, smac 12, a reply from dac 1, smac 5 passes for bus 2 but not for bus 3.
   */
  private boolean matchesReply(CommFrame sent, CommFrame reply, int bus, int command) {
    if ((reply.kind == 1) && (reply.reply == 0)) {
      return false;
    }
    if (reply.command != command) {
      return false;
    }
    if ((bus != 0) && (reply.unsolicited == 1)) {
      return false;
    }
    if ((bus == 2) && (reply.dac != sent.dac)) {
      return false;
    }
    return (bus != 3) || ((reply.dac == sent.dac) && (reply.smac == sent.targetSmac));
  }

  /**
   * Counterpart of matchesReply for key frames that are not replies; it applies the same dac and
   * smac rules and has no unsolicited check.
   */
  private boolean isReplyTo(CommFrame sent, CommFrame reply, int bus, int command) {
    if ((reply.kind == 1) && (reply.reply == 0)) {
      if (reply.command != command) {
        return false;
      }
      if ((bus == 2) && (reply.dac != sent.dac)) {
        return false;
      }
      return (bus != 3) || ((reply.dac == sent.dac) && (reply.smac == sent.targetSmac));
    }
    return false;
  }

  /**
   * Sends a text of up to eight characters as key packets to indexes 32 upward, one per character,
   * and counts echoes with the same index and value within 2 s each. A missed echo does not stop
   * the following characters; all echoed gives code 0, any missing 3, and text failing isValidText
   * 8. An empty text passes with nothing sent.
   */
  private boolean checkAndSendText(String paramString, int paramInt1, int paramInt2) {
    int status;
    if (!isValidText(paramString)) {
      status = 8;
    } else {
      char[] arrayOfChar = paramString.toCharArray();
      byte[] arrayOfByte = new byte[arrayOfChar.length];
      int i;
      for (i = 0; i < arrayOfChar.length; i++) {
        // Each character fits one byte, as isValidText admits only 0x20 to 0x7E.
        arrayOfByte[i] = (byte) arrayOfChar[i];
      }
      i = 0;
      for (int j = 0; j < arrayOfByte.length; j++) {
        int k = j + 32;
        CommFrame localCommFrame2 = createKeyPacket(k, arrayOfByte[j]);
        setStopped(false);
        wakeAfter(true, 2000);

        while (!stopped) {
          if (pendingPackets.isEmpty()) {
            awaitPacket();
          }
          if (pendingPackets.size() == 0) {
            continue;
          }
          CommFrame localCommFrame3 = pendingPackets.get(0);
          pendingPackets.remove(0);
          if ((localCommFrame3.kind != 1) || (localCommFrame3.reply != 1)
              || (localCommFrame3.index != k) ||
              (localCommFrame2.value != localCommFrame3.value)) {
            continue;
          }
          i++;
          wakeAfter(false, 0);
          break;
        }

      }

      if (i == arrayOfByte.length) {
        requestRaw(paramInt1, paramInt2, 0, null);
        return true;
      }
      status = 3;
    }
    requestRaw(paramInt1, paramInt2, status, null);
    return false;
  }

  // One printable ASCII character per key register 32-39.
  private boolean isValidText(String text) {
    return text != null && Pattern.matches("[\\x20-\\x7E]{0,8}", text);
  }

  /**
   * Eleven entries are the least a table with one frame can have: eight for the frame and three
   * for the trailer. The checksum is checked over the whole array.
   */
  private boolean isValidFrame(int[] data) {
    if (data.length < 11) {
      return false;
    }
    return Toaster.checkCrc(data, data.length);
  }

  /**
   * data[2] has to be 0 or the count of entries after the three-entry header, so a ten-entry reply
   * needs 0 or 7.
   */
  private boolean matchesHeader(int[] data, int expectedDac, int type) {
    if (data == null) {
      return false;
    }
    if (3 > data.length) {
      return false;
    }
    if (data[0] != (0x07 & expectedDac)) {
      return false;
    }
    if (data[1] != type) {
      return false;
    }
    return (data[2] == 0) || (data[2] == data.length - 3);
  }

  /**
   * Pairs each expected frame with the first received frame of the same length and requires equal
   * data, so order does not matter; the frame counts have to match, and an expected length with no
   * counterpart fails the comparison.
   */
  private boolean framesEqual(Frame[] expected, Frame[] actual) {
    boolean found;

    if (expected == null | actual == null) {
      return false;
    }
    if (expected.length != actual.length) {
      return false;
    }

    for (Frame af: expected) {
      found = false;
      for (Frame bf: actual) {
        if (af.length != bf.length) {
          continue;
        }
        found = true;
        if (!Arrays.equals(af.data, bf.data)) {
          return false;
        }
        break;
      }
      if (!found) {
        return false;
      }
    }

    return true;
  }

  /**
   * Lays out eight entries per frame, its length and seven data bytes, then a zero and a checksum
   * over everything before the last two entries, high byte first. Two frames give 19 entries with
   * the checksum over the first 17. Each Frame.data needs at least seven entries.
   */
  private int[] toPayload(Frame[] paramArrayOfFrame) {
    int[] arrayOfInt = new int[8 * paramArrayOfFrame.length + 3];
    for (int j = 0; j < paramArrayOfFrame.length; j++) {
      int i = j * 8;
      arrayOfInt[i] = paramArrayOfFrame[j].length;
      System.arraycopy(paramArrayOfFrame[j].data, 0, arrayOfInt, 1 + i, 7);
    }

    arrayOfInt[(arrayOfInt.length - 3)] = 0;
    int k = Toaster.calcCrc(arrayOfInt, arrayOfInt.length - 2);
    arrayOfInt[(arrayOfInt.length - 2)] = (k >> 8 & 0xFF);
    arrayOfInt[(arrayOfInt.length - 1)] = (k & 0xFF);
    return arrayOfInt;
  }

  /**
   * Used when payload[2] is below 128: the candidate is 10 * payload[2], kept if larger than the
   * running value. For payload[2] = 12 it is 120; the possible range is 0 to 1270.
   */
  private int computeDelay(CommFrame paramCommFrame, int paramInt) {
    int i = 10 * paramCommFrame.payload[2];
    if (paramInt < i) {
      paramInt = i;
    }
    return paramInt;
  }

  /**
   * Reads payload[1] to payload[4] as a little-endian 32-bit value: FF FF FF FF gives -1, the
   * refusal value, and 05 01 00 00 gives 0x0105 = 261.
   */
  private int readWord(int[] paramArrayOfInt) {
    return (((((paramArrayOfInt[4] << 8) + paramArrayOfInt[3]) << 8) + paramArrayOfInt[2]) << 8)
           + paramArrayOfInt[1];
  }

  /**
   * Same arithmetic as readWord; the two serve different callers.
   */
  private int readValue(int[] paramArrayOfInt) {
    return (((((paramArrayOfInt[4] << 8) + paramArrayOfInt[3]) << 8) + paramArrayOfInt[2]) << 8)
           + paramArrayOfInt[1];
  }

  /**
   * Builds command 0x15 for bus 3 with the caller's array as the payload, without a copy, and the
   * given length.
   */
  private CommFrame sendRawPayload(int dac, int smac, int[] payload, int length) {
    CommFrame frame = newPacket();
    frame.command = 0x15;
    frame.dac = dac;
    frame.bus = 3;
    frame.targetSmac = smac;
    frame.length = length;
    frame.payload = payload;
    pendingPackets.clear();
    transport.send(frame);
    return frame;
  }

  private synchronized void setRunning(boolean paramBoolean) {
    running = paramBoolean;
  }

  /**
   * Synchronized on the session, the same monitor that the waits and wakeWaiters use.
   */
  private synchronized void setStopped(boolean paramBoolean) {
    stopped = paramBoolean;
  }

  /**
   * Requests records of marker 0x33 as command 0x1C and reports each command 30 answer as code 0
   * with slot, code and the first expectedLengths[30] bytes, re-arming a 1.2 s window. The call
   * always ends with code 6 and false once a window passes silent, so a receiver sees zero or more
   * 0 messages and then one 6.
   */
  private boolean sendFinishCheck(int dac, int smac, int callIfSuccess, int callIfFailure) {
    CommFrame sent = buildAddressPacket(3, dac, smac, 51);
    setStopped(false);
    int timeout = 2000;

    outer:
    while (true) {
      wakeAfter(true, timeout);

      while (!stopped) {
        if (pendingPackets.isEmpty()) {
          awaitPacket();
        }

        if (pendingPackets.size() == 0) {
          continue;
        }

        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);
        if (!matchesReply(sent, reply, 3, 30) || (reply.payload[0] != 0x33)) {
          continue;
        }

        wakeAfter(false, 0);

        MessagePayload payload = new MessagePayload();
        payload.slot = reply.dac;
        payload.code = reply.smac;
        payload.timeData = Arrays.copyOf(reply.payload, PacketProtocol.expectedLengths[30]);
        requestRaw(callIfSuccess, callIfFailure, 0, payload);

        setStopped(false);
        timeout = 1200;
        continue outer;
      }

      requestRaw(callIfSuccess, callIfFailure, 6, null);
      return false;
    }
  }

  /**
   * Like sendFinishCheck with the marker and bus chosen by the caller; on bus 3 the first answer
   * ends the call with true, otherwise answers are collected until a silent window, which reports
   * 6.
   */
  private boolean sendFinishWithCallback(int bus, int dac, int smac, int successCmd,
                                         int callIfSuccess, int callIfFailure) {
    CommFrame sent = buildAddressPacket(bus, dac, smac, successCmd);
    setStopped(false);
    int timeout = 2000;

    outer:
    while (true) {
      wakeAfter(true, timeout);

      while (!stopped) {
        if (pendingPackets.isEmpty()) {
          awaitPacket();
        }

        if (pendingPackets.size() == 0) {
          continue;
        }

        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);
        if (!matchesReply(sent, reply, bus, 30) || (reply.payload[0] != successCmd)) {
          continue;
        }

        wakeAfter(false, 0);

        MessagePayload payload = new MessagePayload();
        payload.slot = reply.dac;
        payload.code = reply.smac;
        payload.timeData = Arrays.copyOf(reply.payload, PacketProtocol.expectedLengths[30]);
        requestRaw(callIfSuccess, callIfFailure, 0, payload);

        if (bus == 3) {
          wakeAfter(false, 0);
          return true;
        }

        setStopped(false);
        timeout = 1200;
        continue outer;
      }

      requestRaw(callIfSuccess, callIfFailure, 6, null);
      return false;
    }
  }

  /**
   * Sends command 2 with type 6 and reports the first command 3 reply from the same dac and smac
   * as code 0 with its slot and code, or 6 after 5 s.
   */
  private boolean sendQueryCommand(int dac, int smac, int callIfSuccess, int callIfFailure) {
    CommFrame sent = buildCommandSingle(3, dac, smac, 6);
    setStopped(false);
    wakeAfter(true, 5000);

    while (!stopped) {
      if (pendingPackets.isEmpty()) {
        awaitPacket();
      }

      if (pendingPackets.size() != 0) {
        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);

        if (matchesReply(sent, reply, 3, 3)) {
          MessagePayload payload = new MessagePayload();
          payload.slot = reply.dac;
          payload.code = reply.smac;
          Arrays.copyOf(reply.payload, 2);

          requestRaw(callIfSuccess, callIfFailure, 0, payload);
          wakeAfter(false, 0);
          return true;
        }
      }
    }

    requestRaw(callIfSuccess, callIfFailure, 6, null);
    return false;
  }

  /**
   * Writes data as command 0x15 and waits up to 2 s for a command 0x14 echo; true only when every
   * data entry comes back unchanged.
   */
  private boolean sendCheckedData(int dac, int smac, int[] data) {

    CommFrame sent = buildPacketFromArray(dac, smac, data);

    setStopped(false);
    wakeAfter(true, 2000);

    while (!stopped) {
      awaitPacket();

      if (pendingPackets.size() != 0) {
        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);

        if (matchesReply(sent, reply, 3, 0x14)) {
          for (int i = 0; i < data.length; i++) {
            if (data[i] != reply.payload[i]) {
              wakeAfter(false, 0);
              return false;
            }
          }

          wakeAfter(false, 0);
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Same frame as sendRawPayload but with a copy of the input, so the caller's array may change
   * afterwards without touching the frame.
   */
  private CommFrame buildPacketFromArray(int dac, int smac, int[] input) {
    CommFrame frame = newPacket();
    int[] data = new int[input.length];

    frame.command = 0x15;
    frame.dac = dac;
    frame.bus = 3;
    frame.targetSmac = smac;
    frame.length = data.length;
    System.arraycopy(input, 0, data, 0, input.length);
    frame.payload = data;
    pendingPackets.clear();
    transport.send(frame);
    return frame;
  }

  /**
   * Builds the read-packet: with paramInt2 0 a command 0x1D frame carrying only the type,
   * otherwise command 0x1F with paramInt2 little-endian in bytes 1 to 4, so 0x00123456 becomes 56
   * 34 12 00.
   */
  private CommFrame buildReadPacket(int dac, int smac, int paramInt1, int paramInt2) {
    CommFrame frame = newPacket();
    frame.dac = dac;
    frame.bus = 3;
    frame.targetSmac = smac;
    int k;
    int length;
    if (paramInt2 == 0) {
      k = 0x1D;
      length = PacketProtocol.expectedLengths[(0x1D)];
    } else {
      k = 0x1F;
      length = PacketProtocol.expectedLengths[(0x1F)];
    }
    frame.length = length;
    frame.command = k;
    int[] arrayOfInt = new int[frame.length];

    arrayOfInt[0] = paramInt1;
    if (paramInt2 != 0) {
      arrayOfInt[1] = (paramInt2 & 0x00FF);
      arrayOfInt[2] = ((0xFF00 & paramInt2) >> 8);
      arrayOfInt[3] = ((0xFF0000 & paramInt2) >> 16);
      arrayOfInt[4] = ((0xFF000000 & paramInt2) >> 24);
    }

    frame.payload = arrayOfInt;
    pendingPackets.clear();
    transport.send(frame);
    return frame;
  }

  private CommFrame buildCommandSingle(int bus, int dac, int smac, int type) {
    CommFrame frame = newPacket();
    int[] payload = new int[1];
    frame.command = 2;
    frame.dac = dac;
    frame.bus = bus;
    frame.targetSmac = smac;
    frame.length = payload.length;
    payload[0] = type;
    frame.payload = payload;
    pendingPackets.clear();
    transport.send(frame);
    return frame;
  }

  /**
   * Runs the live view for one unit until running is cleared or the thread is interrupted. It
   * first asks for the reports of types 6, 8, 16, 17 and 19 and sends a type 15 command 5, reports
   * code 0, then keeps sending the 0xAA keep-alive, repeats the poll each second while polling,
   * and passes each frame from dac to callbackHandler under what with a code chosen by its
   * command.
   */
  private void runSequence(int dac, int classificode, int smac) {
    int keepAlive = 0xAA;
    int[] arg = {keepAlive};
    CommFrame finishInfo1 = buildCommand(2, dac, 0, 6, 0, 0);
    buildCommand(2, dac, 0, 8, 0, 0);
    buildCommand(2, dac, 0, 16, 0, 0);
    buildCommand(2, dac, 0, 17, 0, 0);
    buildCommand(2, dac, 0, 19, 0, 0);
    sendCommand(2, dac, 0, 15, 0, 2, 0xFF, 0xFF);

    try {
      requestRaw(classificode, smac, 0, null);
      long lastPollTime = 0L;
      // running is seen only after a frame; cancelPending also interrupts the task, and that
      // interrupt leaves the wait through InterruptedException and reports code 10.
      while (running) {
        transport.sendRaw(arg);

        if (polling) {
          if (System.currentTimeMillis() - lastPollTime >= 1000L) {
            lastPollTime = System.currentTimeMillis();
            sendPollCommands();
          }
        }

        MessagePayload payload = new MessagePayload();

        if (pendingPackets.isEmpty()) {
          awaitPacketOrThrow();
        }

        CommFrame reply;
        // Check and removal happen under the list's own lock, so no other thread can empty the
        // list between them.
        synchronized (pendingPackets) {
          if (pendingPackets.size() == 0) {
            continue;
          }
          reply = pendingPackets.remove(0);
        }
        // Frames from other units are dropped here, before any matching.
        if (reply.dac != getAddress()) {
          continue;
        }

        payload.slot = reply.dac;
        payload.code = reply.smac;
        payload.extra = reply.bus;

        // matchesReply with bus 2 compares only the dac, so the smac of the first query frame
        // plays no part in these checks.
        if (matchesReply(finishInfo1, reply, 2, 6)) {
          payload.optionData = reply.payload;
          requestRaw(classificode, smac, 11, payload);
          continue;
        }

        if (matchesReply(finishInfo1, reply, 2, 8)) {
          payload.extraData = reply.payload;
          // Units 12 and 13 on bus 3 are not passed on as 12; every other source is.
          int i = ((payload.code != 12) && (payload.code != 13)) || (reply.bus != 3) ? 1 : 0;
          if (i != 0) {
            requestRaw(classificode, smac, 12, payload);
          }
          continue;
        }

        if (matchesReply(finishInfo1, reply, 2, 16)) {
          payload.extendedData = reply.payload;
          requestRaw(classificode, smac, 13, payload);
          continue;
        }

        if (matchesReply(finishInfo1, reply, 2, 17)) {
          int brIcon = 0;
          int nswIcon = 0;
          // On bus 3 the reply's targetSmac picks the code: 0x1E or 0x1F for 14 and 0x04 or 0x05
          // for 22, other values are dropped; on any other bus the report goes out as 14.
          if (reply.bus == 3) {
            brIcon = (reply.targetSmac == 0x1e) || (reply.targetSmac == 0x1f) ? 1 : 0;
            nswIcon = (reply.targetSmac == 0x04) || (reply.targetSmac == 0x05) ? 1 : 0;
          } else {
            brIcon = 1;
          }
          if (brIcon != 0) {
            payload.unitData = reply.payload;
            requestRaw(classificode, smac, 14, payload);
            continue;
          }
          if (nswIcon != 0) {
            payload.unitData = reply.payload;
            requestRaw(classificode, smac, 22, payload);
          }

          continue;
        }

        if (matchesReply(finishInfo1, reply, 2, 15)) {
          payload.frameData = reply.payload;
          requestRaw(classificode, smac, 15, payload);
          continue;
        }

        if (matchesReply(finishInfo1, reply, 2, 19)) {
          payload.keyData = reply.payload;
          requestRaw(classificode, smac, 16, payload);
          continue;
        }

        // Key frames that are not replies and carry neither status flag are passed on as 17, 18 or
        // 19 for commands 1, 2 and 3.
        if (isReplyTo(finishInfo1, reply, 2, 1)) {
          if (hasNoFlags(reply)) {
            int[] states = reply.payload;
            requestRaw(classificode, smac, 17, payload);
          }
          continue;
        } else if (isReplyTo(finishInfo1, reply, 2, 2)) {
          if (hasNoFlags(reply)) {
            int[] states1 = reply.payload;
            requestRaw(classificode, smac, 18, payload);
          }
          continue;
        }

        if ((isReplyTo(finishInfo1, reply, 2, 3))) {
          if (hasNoFlags(reply)) {
            payload.writeData = reply.payload;
            requestRaw(classificode, smac, 19, payload);
          }
        }

      }
    } catch (InterruptedException localInterruptedException) {
      requestRaw(classificode, smac, 10, null);
    }
  }

  /**
   * Reverses toPayload: length / 8 frames of one length entry and seven data bytes each; the three
   * trailer entries fall away in the integer division, so 19 entries give two frames.
   */
  private Frame[] toDescriptors(int[] paramArrayOfInt) {
    Frame[] arrayOfFrame = new Frame[paramArrayOfInt.length / 8];
    for (int j = 0; j < arrayOfFrame.length; j++) {
      Frame localFrame = new Frame();
      int i = j * 8;
      localFrame.length = paramArrayOfInt[i];
      int[] arrayOfInt = new int[7];
      System.arraycopy(paramArrayOfInt, 1 + i, arrayOfInt, 0, 7);
      localFrame.data = arrayOfInt;
      arrayOfFrame[j] = localFrame;
    }
    return arrayOfFrame;
  }

  private CommFrame buildCommandSingleAddress(int bus, int dac, int smac, int type) {
    return buildCommandSingle(bus, dac, smac, type);
  }

  /**
   * Sends the type 15 command 5 request to the dac given as bus, at smac 12, and waits up to 2 s
   * for both eight-byte parts, marked 16 and 17 in the second byte. Once both have come, in either
   * order, it reports code 0 to what dac and arg1 smac, with the six bytes of part 16 as minValues
   * and of part 17 as maxValues; otherwise 6.
   */
  private boolean waitForDoorConfirm(int bus, int dac, int smac) {
    MessagePayload payload = new MessagePayload();
    int[] firstKey = new int[6];
    int[] secondKey = new int[6];

    CommFrame finishInfo = sendCommand(3, bus, 12, 15, 0, 2, 1, 255);
    setStopped(false);
    wakeAfter(true, 2000);

    boolean receivedFirst = false;
    boolean receivedSecond = false;

    while (!stopped) {
      if (pendingPackets.isEmpty()) {
        awaitPacket();
      }
      if (pendingPackets.size() == 0) {
        continue;
      }

      CommFrame reply = pendingPackets.get(0);
      pendingPackets.remove(0);

      if (matchesReply(finishInfo, reply, 3, 15)) {
        if (reply.payload[0] == 1) {
          if (reply.length == 8) {
            if (reply.payload[1] == 16) {
              System.arraycopy(reply.payload, 2, firstKey, 0, firstKey.length);
              // Each flag records that one part arrived; a repeat of a part only overwrites its
              // copy.
              receivedSecond = true;
            } else if (reply.payload[1] == 17) {
              System.arraycopy(reply.payload, 2, secondKey, 0, secondKey.length);
              receivedFirst = true;
            }
          }

          if (receivedFirst && receivedSecond) {
            wakeAfter(false, 0);
            payload.slot = reply.dac;
            payload.minValues = firstKey;
            payload.maxValues = secondKey;
            requestRaw(dac, smac, 0, payload);
            return true;
          }
        }
      }
    }

    requestRaw(dac, smac, 6, null);
    return false;
  }

  /**
   * Builds command 0x1C with marker as the first byte and the rest of the expectedLengths[0x1C]
   * payload left at zero.
   */
  private CommFrame buildAddressPacket(int bus, int dac, int smac, int marker) {
    CommFrame frame = newPacket();
    frame.bus = bus;
    frame.dac = dac;
    frame.targetSmac = smac;
    frame.length = PacketProtocol.expectedLengths[0x1C];
    frame.command = 0x1C;
    int[] payload = new int[frame.length];
    payload[0] = marker;
    frame.payload = payload;
    pendingPackets.clear();
    transport.send(frame);
    return frame;
  }

  /**
   * Writes one key register and waits up to 2 s for the key reply with the same index; how that
   * reply is judged depends on the index, as the cases show. An index not listed never ends the
   * loop, so it finishes with code 6.
   */
  private boolean sendStartCommand(int index, int value, int callIfSuccess, int callIfFailure) {
    MessagePayload payload = new MessagePayload();

    CommFrame finishInfo = createKeyPacket(index, value);
    setStopped(false);
    wakeAfter(true, 2000);

    while (!stopped) {
      if (pendingPackets.isEmpty()) {
        awaitPacket();
      }

      if (pendingPackets.size() == 0) {
        continue;
      }

      CommFrame reply = pendingPackets.get(0);
      pendingPackets.remove(0);
      if ((reply.kind != 1) || (reply.reply != 1) || (reply.index != index)) {
        continue;
      }

      switch (index) {
        // These indexes pass the answered value on in payload.value.
        case 0:
        case 4:
        case 16:
        case 17:
        case 27:
        case 28:
        case 29:
        case 31:
        case 240:
        case 241:
          wakeAfter(false, 0);
          payload.value = reply.value;
          requestRaw(callIfSuccess, callIfFailure, 0, payload);
          return true;
        case 41:
          wakeAfter(false, 0);
          requestRaw(callIfSuccess, callIfFailure, 0, null);
          return true;
        case 2:
        case 3:
        // For 2, 3 and 40 the unit returns a result: 0 is success, 255 gives code 3 and any other
        // value code 9.
        case 40: {
          int code = reply.value;
          if (code == 0) {
            wakeAfter(false, 0);
            requestRaw(callIfSuccess, callIfFailure, 0, null);
            return true;
          }
          wakeAfter(false, 0);
          if (code == 255) {
            requestRaw(callIfSuccess, callIfFailure, 3, null);
            return false;
          }
          requestRaw(callIfSuccess, callIfFailure, 9, null);
          return false;
        }
        case 1:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 242:
        case 243: {
          // The reply has to echo the value that was sent.
          int sentValue = finishInfo.value;
          int replyValue = reply.value;
          wakeAfter(false, 0);
          if (sentValue == replyValue) {
            requestRaw(callIfSuccess, callIfFailure, 0, null);
            return true;
          }
          requestRaw(callIfSuccess, callIfFailure, 3, null);
          return false;
        }
        default:
          break;
      }
    }

    wakeAfter(false, 0);
    requestRaw(callIfSuccess, callIfFailure, 6, null);
    return false;
  }

  /**
   * Posts a Message whose what, arg1 and arg2 are this method's arg1, arg2 and arg3, with
   * payloadOut as obj. Callers pass an operation code and a step number first and the result code
   * third, 0 meaning success; returns false only when there is no callbackHandler.
   */
  private boolean requestRaw(int arg1, int arg2, int arg3, MessagePayload payloadOut) {
    Handler handler = callbackHandler;
    if (handler == null) {
      return false;
    }
    handler.obtainMessage(arg1, arg2, arg3, payloadOut).sendToTarget();
    return true;
  }

  /**
   * Scans with cmd, first data entry 1 when flag is set, and collects {dac, smac, value} from any
   * source. 0 reports code 2 and -1 code 3; on bus 3 the first answer is kept and ends the scan,
   * elsewhere only answers UnitInfo.isReserved rejects are kept and each answer re-arms a 1.2 s
   * window. The list goes out with code 0, sorted when a window ended the scan.
   */
  private boolean collectBatchWithFlag(int bus, int dac, int smac, boolean flag,
                                       int cmd, int callIfSuccess, int callIfFailure) {
    MessagePayload payload = new MessagePayload();
    ArrayList<int[]> results = new ArrayList<>();
    int[] data = new int[4];

    for (int i = 0; i < data.length; i++) {
      data[i] = 0;
    }

    if (flag) {
      data[0] = 1;
    }

    CommFrame finishInfo = sendCommandWithData(bus, dac, smac, cmd, data);
    setStopped(false);
    wakeAfter(true, 3000);
    while (true) {
      if (stopped) {
        Collections.sort(results, new PacketOrderComparator());
        break;
      }
      if (pendingPackets.isEmpty()) {
        awaitPacket();
      }
      if (pendingPackets.size() == 0) {
        continue;
      }
      CommFrame reply = pendingPackets.get(0);
      pendingPackets.remove(0);
      if (!matchesReply(finishInfo, reply, 0, 13) || reply.payload[0] != cmd) {
        continue;
      }

      int data0 = readValue(reply.payload);

      if (data0 == 0) {
        wakeAfter(false, 0);
        requestRaw(callIfSuccess, callIfFailure, 2, null);
        return false;
      }
      if (data0 == -1) {
        wakeAfter(false, 0);
        requestRaw(callIfSuccess, callIfFailure, 3, null);
        return false;
      }

      int[] packet = {reply.dac, reply.smac, data0};
      if (bus == 3) {
        results.add(packet);
        wakeAfter(false, 0);
        break;
      }

      if (!UnitInfo.isReserved(data0)) {
        results.add(packet);
      }

      wakeAfter(false, 0);
      setStopped(false);
      wakeAfter(true, 1200);
    }

    payload.frames = results;
    requestRaw(callIfSuccess, callIfFailure, 0, payload);
    return true;
  }

  /**
   * Sends command 12 of cmd with payload, zeros when null, and reports the command 13 answer
   * within 5 s: 0 gives code 0. For cmd 56 an answer with its upper 16 bits clear gives code 1,
   * with connectArg the low byte and connected true when the next byte is 1, so 0x0105 gives 5 and
   * true. -1 gives 3, other values 9, silence 6.
   */
  private boolean sendCommandWithDefaults(int dac, int smac, int cmd, int[] payload,
                                          int success, int callIfFailure) {
    if (payload == null) {
      payload = new int[4];
      for (int i = 0; i < payload.length; i++) {
        payload[i] = 0;
      }
    }

    CommFrame sent = sendCommandWithData(3, dac, smac, cmd, payload);
    setStopped(false);
    wakeAfter(true, 5000);
    while (!stopped) {
      if (pendingPackets.isEmpty()) {
        awaitPacket();
      }

      if (pendingPackets.size() == 0) {
        continue;
      }

      CommFrame reply = pendingPackets.get(0);
      pendingPackets.remove(0);

      boolean valid = (matchesReply(sent, reply, 3, 13)) && (reply.payload[0] == cmd);
      if (!valid) {
        continue;
      }
      int response = readValue(reply.payload);

      if (response == 0) {
        wakeAfter(false, 0);
        requestRaw(success, callIfFailure, 0, null);
        return true;
      }

      boolean isSpecialCase = (cmd == 56) && ((response & 0xffff0000) == 0);

      if (isSpecialCase) {
        wakeAfter(false, 0);
        MessagePayload payload1 = new MessagePayload();
        payload1.connectArg = response & 0xFF;
        int extracted = (response >> 8) & 0xFF;
        payload1.connected = (extracted == 1);
        requestRaw(success, callIfFailure, 1, payload1);

        return true;
      }

      wakeAfter(false, 0);

      if (response == -1) {
        requestRaw(success, callIfFailure, 3, null);
        return false;
      }

      requestRaw(success, callIfFailure, 9, null);
      return false;
    }

    requestRaw(success, callIfFailure, 6, null);
    return false;
  }

  /**
   * Builds a key frame of kind 1 with no payload, a register index and a value; the returned frame
   * keeps value for echo checks.
   */
  private CommFrame createKeyPacket(int paramInt1, int paramInt2) {
    CommFrame localCommFrame = newPacket();
    localCommFrame.kind = 1;
    localCommFrame.length = 0;
    localCommFrame.index = paramInt1;
    localCommFrame.value = paramInt2;
    pendingPackets.clear();
    transport.send(localCommFrame);
    return localCommFrame;
  }

  /**
   * Keeps the largest in-range position: paramInt1 replaces paramInt2 only when it lies between
   * 151 and 32767 and is larger. From 0, the positions 300, 250 and 40000 leave 300.
   */
  private int selectTimeout(int paramInt1, int paramInt2) {
    if ((150 < paramInt1) && (paramInt1 < 32768) && (paramInt2 < paramInt1)) {
      paramInt2 = paramInt1;
    }
    return paramInt2;
  }

  /**
   * Common starting values for every outgoing frame; callers then set command, dac, bus,
   * targetSmac, length and payload. nonce is drawn from 0 to 7.
   */
  private CommFrame newPacket() {
    CommFrame localCommFrame = new CommFrame();
    Random localRandom = new Random();
    localCommFrame.kind = 0;
    localCommFrame.command = 0;
    localCommFrame.unsolicited = 1;
    localCommFrame.smac = 31;
    localCommFrame.dac = 0;
    localCommFrame.bus = 0;
    localCommFrame.targetSmac = 0;
    localCommFrame.nonce = localRandom.nextInt(8);
    localCommFrame.length = 0;
    return localCommFrame;
  }

  private synchronized boolean[] copyActiveChannels() {
    return Arrays.copyOf(activeChannels, activeChannels.length);
  }

  private int getAddress() {
    return address;
  }

  private void setAddress(int paramInt) {
    address = paramInt;
  }

  /**
   * Needs the executor from sendRaw; EventHandler calls it on link message 99 with 22.
   */
  private void startStatusThread() {
    executor.execute(new MainLoopThread());
  }

  /**
   * Sends the 0x11 poll in the form pollMode chooses, then a command 8 info request on bus 2; both
   * sends clear the reply queue.
   */
  private void sendPollCommands() {
    switch (pollMode) {
      case 1:
        sendCommand(3, targetId, channelIndex, 0x11, 1, 2, 1, 0);
        break;
      case 2:
        sendCommand(3, targetId, channelIndex, 0x11, 1, 2, 2, 0);
        break;
      default:
        buildCommand(3, targetId, channelIndex, 0x11, 0, 3);
    }
    buildCommand(2, targetId, channelIndex, 8, 0, 0);
  }

  /**
   * Sends command 61 with four zeros, clearing the queue only when flag is set, and waits up to 5
   * s for the command 13 answer: 0 is ACK and -1 NACK, while other values are passed over and the
   * wait goes on. The sent frame is returned so later 61 replies can be matched against it.
   */
  public CommandReply requestStroke(int sourceDac, int targetSmac, boolean flag) {
    CommandReply status = new CommandReply();
    int[] menu = new int[4];

    // Initialize menu with zeros
    for (int j = 0; j < menu.length; j++) {
      menu[j] = 0;
    }

    CommFrame sent = sendCommandWithDataFlag(3, sourceDac, targetSmac, 61, menu, flag);
    status.frame = sent; // Store the sent frame in CommandReply

    setStopped(false);
    // Wait for a response, with a maximum timeout
    wakeAfter(true, 5000);

    while (true) {
      if (stopped) {
        // If the wait timed out, consider the operation a timeout
        status.status = StatusCode.TIMEOUT;
        return status;
      }

      if (pendingPackets.isEmpty()) {
        awaitPacket();
      }

      if (pendingPackets.size() == 0) {
        continue;
      }

      // Retrieve the first packet in the queue and remove it
      CommFrame reply = pendingPackets.get(0);
      pendingPackets.remove(0);

      // Check if the received packet matches the expected response
      if (matchesReply(sent, reply, 3, 13) && reply.payload[0] == 61) {
        int response = readValue(reply.payload);

        if (response == 0) {
          wakeAfter(false, 0);
          status.status = StatusCode.ACK;
          return status;
        } else if (response == -1) {
          wakeAfter(false, 0);
          status.status = StatusCode.NACK;
          return status;
        }
      }
    }
  }

  /**
   * Follows a stroke measurement. After 61 is accepted it reads the command 3 state reports
   * matched against command, sending the 0xAA keep-alive on each pass. It records the peak
   * position, the position where it first falls to half the peak, and the low point where it first
   * turns upward again; the final 61 reply with 255 turns these into value and count. A second 61
   * goes out at the half point, and an interrupt or short reply ends with SUSPEND.
   */
  public StatusReport runStrokeMeasure(int sourceDac, int targetSmac, UnitInfo unitInfo,
                                     CommFrame command) {
    StatusReport report = new StatusReport();
    int[] pingData = new int[]{0xAA}; // Keep-alive ping data

    CommandReply statusCheck = requestStroke(sourceDac, targetSmac, true);
    CommFrame readFrame = statusCheck.frame;
    StatusCode result;
    if (statusCheck.status == StatusCode.ACK) {
      int retry = 0;
      int maxSwitchCount = 0;
      int switchTimeout = 0;
      int requiredSwitchCountFailure = 0;
      int statusChecked = 0;
      int requiredSwitchCount = 0;
      int consecutiveSuccesses = 0;
      int statusCheckedFailed = 0;
      int lastPosition = 0;

      while (true) {
        // Ends with TIMEOUT once retry reaches 5; it is checked only between windows, and each
        // handled frame sets it back to zero before the pass adds one.
        if (retry >= 5) {
          wakeAfter(false, 0);
          result = StatusCode.TIMEOUT;
          break;
        }
        try {
          setStopped(false);
          wakeAfter(true, 2000);

          while (!stopped) {
            if (pendingPackets.isEmpty()) {
              awaitPacketOrThrow();
            }

            transport.sendRaw(pingData);

            if (pendingPackets.size() != 0) {
              CommFrame polledPacket = pendingPackets.get(0);
              pendingPackets.remove(0);
              if (matchesReply(command, polledPacket, 3, 3)) {
                int status = polledPacket.payload[0];
                // payload[2] below 128 feeds switchTimeout through computeDelay, 128 and above
                // feeds maxSwitchCount through computeTimeout; an unsuspended completion needs
                // both nonzero for ACK.
                if (polledPacket.payload[2] < 128) {
                  switchTimeout = computeDelay(polledPacket, switchTimeout);
                } else {
                  maxSwitchCount = computeTimeout(polledPacket, maxSwitchCount);
                }

                // A little-endian 16-bit value from bytes 4 and 5: 0x2C and 0x01 give 300.
                int position = (polledPacket.payload[5] * 256) + polledPacket.payload[4];
                // requiredSwitchCountFailure holds the highest position between 151 and 32767 seen
                // so far.
                requiredSwitchCountFailure = selectTimeout(position, requiredSwitchCountFailure);

                // The half point: with a peak of 400, the first report at 200 or less enters here
                // and records its position in lastPosition and statusChecked.
                if ((requiredSwitchCountFailure != 0)
                    && (requiredSwitchCountFailure >= position * 2) && (statusChecked == 0)) {
                  if (unitInfo != null) {
                    ValueHolder<int[]> holder = new ValueHolder<>();
                    boolean withCrc = unitInfo.isInExtraSet();
                    int crcOffset = unitInfo.getSectionB();
                    lastPosition = position;
                    // With unit info, a command 20 data read is made at the half point and its
                    // bytes go to MessageDispatcher; getSectionB gives the checksum offset.
                    sendRequestForData(sourceDac, targetSmac, withCrc, crcOffset, holder);
                    MessageDispatcher.getInstance().sendAllSlots(holder.getValue());
                  } else {
                    lastPosition = position;
                  }

                  // A suspension set through setActive or releaseChannel ends the run here, before
                  // the second 61 is sent.
                  if (suspended) {
                    wakeAfter(false, 0);
                    if (statusCheckedFailed == 0) {
                      report.status = StatusCode.SUSPEND;
                    }
                    return report;
                  }

                  // The second 61 goes out without clearing the queue, so state reports already
                  // queued are still handled; its frame replaces readFrame for the completion
                  // match.
                  CommandReply statusReply1 = requestStroke(sourceDac, targetSmac, false);
                  readFrame = statusReply1.frame;

                  if (statusReply1.status != StatusCode.ACK) {
                    wakeAfter(false, 0);
                    report.status = statusReply1.status;
                    return report;
                  }

                  // Status 0xFD or 0xFC at the half point also fixes requiredSwitchCount at that
                  // position.
                  if ((status != 0xfd) && (status != 0xfc)) {
                    statusChecked = lastPosition;
                  } else {
                    statusChecked = lastPosition;
                    requiredSwitchCount = statusChecked;
                  }
                  consecutiveSuccesses = 1;
                } else if (((status != 0xfd) && (status != 0xfc)) || (requiredSwitchCount != 0)
                           || (consecutiveSuccesses == 0)) {
                  // After the half point lastPosition follows the position downward, and the first
                  // rise above it stores the low point in statusCheckedFailed. With 195 at the
                  // half point falling to 120 and then 130, statusCheckedFailed becomes 120 and
                  // value later 195 - 120 = 75.
                  if ((requiredSwitchCountFailure != 0) && (statusChecked != 0)
                      && (statusCheckedFailed == 0)) {
                    if (lastPosition >= position) {
                      lastPosition = position;
                    } else {
                      statusCheckedFailed = lastPosition;
                    }
                  } else if ((requiredSwitchCountFailure == position) && (statusChecked != 0)
                             && (statusCheckedFailed != 0)) {
                    releaseChannel(sourceDac, targetSmac);
                  }
                } else {
                  // Status 0xFD or 0xFC with no count recorded yet and consecutiveSuccesses set
                  // records the position as requiredSwitchCount.
                  requiredSwitchCount = position;
                }
              }

              // Check if the device signals completion
              if (matchesReply(readFrame, polledPacket, 3, 13) &&
                  (polledPacket.payload[0] == 61)) {
                // Only 255 counts as the end. When suspended, ACK needs a low point and SUSPEND is
                // given without one; otherwise ACK needs the half point, the low point and both
                // timing values. Any other 61 value ends with NACK.
                if (readWord(polledPacket.payload) == 255) {
                  if (suspended) {
                    report.status = statusCheckedFailed == 0 ? StatusCode.SUSPEND : StatusCode.ACK;
                  } else {
                    report.status =
                        ((statusChecked != 0) && (statusCheckedFailed != 0)
                         && (switchTimeout != 0) && (maxSwitchCount != 0))
                        ? StatusCode.ACK : StatusCode.NACK;
                  }

                  wakeAfter(false, 0);
                  report.value = statusChecked - statusCheckedFailed;
                  report.count = requiredSwitchCount - statusCheckedFailed;
                  return report;
                }
                wakeAfter(false, 0);
                report.status = StatusCode.NACK;
                return report;
              }
              retry = 0;
            }

            retry += 1;
            HtLogger.logData("timeout cnt:" + retry);
          }
        } catch (InterruptedException | ArrayIndexOutOfBoundsException ignored) {
          wakeAfter(false, 0);
          result = StatusCode.SUSPEND;
          break;
        }
      }
    } else {
      wakeAfter(false, 0);
      result = statusCheck.status;
    }

    report.status = result;
    return report;
  }

  /**
   * Reads count entries from startIndex, each with up to two tries. A failure gives NACK when
   * nothing was read yet and TIMEOUT otherwise, with out keeping what it holds; an empty entry
   * ends the list early with ACK. With count 5 and the third entry failing, out keeps two and the
   * result is TIMEOUT.
   */
  public StatusCode requestPage(int dac, int smac, int type, int startIndex, int count,
                                    ArrayList<int[]> out) {
    for (int index = 0; index < count; index++) {
      ValueHolder<int[]> responseHolder = new ValueHolder<>();
      if (!sendWithRetry(dac, smac, type, startIndex + index, responseHolder, 2)) {
        if (out.size() == 0) {
          return StatusCode.NACK;
        }
        return StatusCode.TIMEOUT;
      }
      int[] response = responseHolder.getValue();
      if (response.length == 0) {
        break;
      }
      out.add(response);
    }
    return StatusCode.ACK;
  }

  public StatusCode collectWithType(int dac, int smac, int index, ArrayList<int[]> out) {
    return collectResponses(3, dac, smac, index, out);
  }

  /**
   * Writes the block as command 0x15 and checks the command 20 reply within 3 s: it must echo the
   * block (DATAERR otherwise, checksum bytes excepted when withCrc) and, with withCrc, pass the
   * checksum check (CRC_ERR otherwise). On ACK, response, when given, receives a copy of the reply
   * bytes.
   */
  public StatusCode sendWriteRequest(int dac, int smac, int length, int[] payload,
                                    boolean withCrc, int crcOffset, ValueHolder<int[]> response) {
    MessagePayload payloadData = new MessagePayload();
    CommFrame sent;

    if (withCrc) {
      int checksum = Toaster.calcCrc(payload, crcOffset);
      payload[crcOffset] = ((checksum >> 8) & 255);
      payload[crcOffset + 1] = (checksum & 255);
    }

    sent = sendRawPayload(dac, smac, payload, length);
    setStopped(false);
    wakeAfter(true, 3000);

    while (!stopped) {
      awaitPacket();

      if (pendingPackets.size() != 0) {
        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);

        if (matchesReply(sent, reply, 3, 20)) {
          for (int i = 0; i < length; i++) {
            boolean checksumField = (i == crcOffset) || (i == crcOffset + 1);
            boolean checked = !withCrc || !checksumField;
            if (checked) {
              if (payload[i] != reply.payload[i]) {
                wakeAfter(false, 3000);
                return StatusCode.DATAERR;
              }
            }
          }

          if (withCrc && !Toaster.checkCrc(reply.payload, crcOffset + 2)) {
            wakeAfter(false, 3000);
            return StatusCode.CRC_ERR;
          }

          payloadData.statusData = Arrays.copyOf(reply.payload, reply.length);
          wakeAfter(false, 3000);

          if (response != null) {
            response.setValue(Arrays.copyOf(reply.payload, reply.length));
          }

          return StatusCode.ACK;
        }
      }
    }

    return StatusCode.TIMEOUT;
  }

  /**
   * Record type 50 through readRecord.
   */
  public StatusCode readVersionInto(int dac, int cmd, ValueHolder<int[]> result) {
    return readRecord(dac, cmd, 50, result);
  }

  /**
   * On ACK, byte 1 of the value equal to 1 sets flag and byte 0 becomes value: 0x0105 gives true
   * and 5, a reply of 0 gives false and 0.
   */
  public StatusCode readValues(int dac, int cmd, ValueHolder<Boolean> flag,
                                     ValueHolder<Integer> value) {
    ValueHolder<Integer> response = new ValueHolder<>();
    StatusCode status = sendCommandForResult(dac, cmd, 56, null, response);

    if (status == StatusCode.ACK) {
      if (flag != null) {
        flag.setValue((response.getValue() >> 8 & 0xFF) == 1);
      }

      if (value != null) {
        value.setValue(response.getValue() & 0xFF);
      }
    }

    return status;
  }

  /**
   * Reads the unit's data block with a command 4 read of type 20, waiting up to 3 s. out receives
   * a copy of the reply before the checksum test, so it is filled on CRC_ERR as well; with crcFlag
   * the checksum is tested with Toaster.checkCrc up to index + 2.
   */
  public StatusCode sendRequestForData(int sourceDac, int targetSmac, boolean crcFlag, int index,
                                    ValueHolder<int[]> out) {
    CommFrame sent = buildCommand(3, sourceDac, targetSmac, 20, 0, 0);
    setStopped(false);
    wakeAfter(true, 3000);

    while (!stopped) {
      awaitPacket();
      if (pendingPackets.size() != 0) {
        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);

        if (matchesReply(sent, reply, 3, 20)) {
          wakeAfter(false, 3000);
          out.setValue(Arrays.copyOf(reply.payload, reply.length));

          if (crcFlag) {
            boolean valid = Toaster.checkCrc(reply.payload, index + 2);
            if (valid) {
              return StatusCode.ACK;
            }
            return StatusCode.CRC_ERR;
          }

          return StatusCode.ACK;
        }
      }
    }

    return StatusCode.TIMEOUT;
  }

  /**
   * Same exchange as waitForDoorConfirm, returned directly: the request goes to the dac given as
   * smac, part 16 goes to outB and part 17 to outA, and ACK comes once both arrive within 2 s.
   */
  public StatusCode readPair(int smac, ValueHolder<int[]> outB, ValueHolder<int[]> outA) {
    int[] secondTemp = new int[6];
    int[] firstTemp = new int[6];

    CommFrame sent = sendCommand(3, smac, 12, 15, 0, 2, 1, 255);
    setStopped(false);
    wakeAfter(true, 2000);

    boolean first = false;
    boolean second = false;

    while (!stopped) {
      awaitPacket();

      if (pendingPackets.size() != 0) {
        CommFrame reply = pendingPackets.remove(0);

        if (matchesReply(sent, reply, 3, 15) && reply.payload[0] == 1) {
          if (reply.length == 8) {
            if (reply.payload[1] == 16) {
              System.arraycopy(reply.payload, 2, secondTemp, 0, secondTemp.length);
              first = true;
            } else if (reply.payload[1] == 17) {
              System.arraycopy(reply.payload, 2, firstTemp, 0, firstTemp.length);
              second = true;
            }
          }

          if (first && second) {
            wakeAfter(false, 0);
            outB.setValue(secondTemp);
            outA.setValue(firstTemp);
            return StatusCode.ACK;
          }
        }
      }
    }

    return StatusCode.TIMEOUT;
  }

  /**
   * Passes one list as both targets, so reserved and other answers end up together, sorted by dac
   * and smac.
   */
  public StatusCode sendPrepareRequest(boolean flag, int dac, int smac, ArrayList<int[]> out) {
    return sendBatchCommand(flag, 3, dac, smac, out, out);
  }

  /**
   * Bus 2 scan of one dac; answers UnitInfo.isReserved accepts are dropped.
   */
  public StatusCode fetchDevices(boolean flag, int dac, ArrayList<int[]> out) {
    return sendBatchCommand(flag, 2, dac, 0, out, null);
  }

  /**
   * Broadcast scan on bus 0 keeping only answers UnitInfo.isReserved rejects.
   */
  public StatusCode readDeviceList(boolean flag, ArrayList<int[]> out) {
    return sendBatchCommand(flag, 0, 0, 0, out, null);
  }

  /**
   * Broadcast scan splitting the answers: reserved ones into remaining, all others into all.
   */
  public StatusCode readDeviceList(boolean isRemaining, ArrayList<int[]> all,
                                  ArrayList<int[]> remaining) {
    return sendBatchCommand(isRemaining, 0, 0, 0, all, remaining);
  }

  /**
   * Orders {dac, smac, value} triples by dac and then smac; anything else compares equal, and
   * Collections.sort keeps equal entries in their arrival order.
   */
  private static class PacketOrderComparator implements Comparator<int[]> {
    @Override
    public int compare(int[] a, int[] b) {
      if (a.length == 3 && b.length == 3) {
        if (a[0] < b[0]) {
          return -1;
        }
        if (a[0] > b[0]) {
          return 1;
        }
        if (a[1] < b[1]) {
          return -1;
        }
        if (a[1] > b[1]) {
          return 1;
        }
      }
      return 0;
    }
  }

  /**
   * Runs sendSlotList for unit key on the executor; results arrive as what 19.
   */
  public void lockSlot(int key) {
    executor.execute(new InfoThread(key));
  }

  /**
   * Sends command 12 of type 18 without waiting and posts message 301 for 10 s later, which
   * cancels commandTask unless sendSingleCommand, sendSingleCommandWithValue, markPending or
   * cancelCommand removes it first.
   */
  public void sendSlotQuery(int sourceDac, int targetSmac) {
    sendCommandWithData(3, sourceDac, targetSmac, 18, new int[]{0, 0, 0, 0});
    responseHandler.sendEmptyMessageDelayed(301, 10000L);
  }

  /**
   * bus is used as the record type of the read-packet, with 0 as the expected value; results
   * arrive as what 25.
   */
  public void sendSlotCommand(int sourceDac, int targetSmac, int bus) {
    executor.execute(new RepeatThread(sourceDac, targetSmac, bus, 0, 25));
  }

  /**
   * MeasureThread reads data of length successCmd as what 31, with the checksum check at extra
   * when check is set.
   */
  public void sendCommandNoRetry(int dac, int smac, int successCmd, boolean check, int extra) {
    executor.execute(new MeasureThread(dac, smac, successCmd, check, extra));
  }

  /**
   * Starts 61 with callIfSuccess as the last data entry through SendThread; callIfFailure becomes
   * the length of the follow-up read, cmd1 the key check flag, and ownCmd with ownCmdMode choose
   * the checksum read and its offset. A previous commandTask and a pending 301 are cancelled
   * first.
   */
  public void sendSingleCommandWithValue(int sourceDac, int targetSmac, int callIfFailure, boolean cmd1,
                            int callIfSuccess, boolean ownCmd, int ownCmdMode) {
    responseHandler.removeMessages(301);
    if (commandTask != null) {
      commandTask.cancel(true);
    }
    int[] data = new int[]{0, 0, 0, callIfSuccess};
    commandTask = executor.submit(new SendThread(sourceDac, targetSmac, callIfFailure, cmd1, data,
        ownCmd, ownCmdMode));
  }

  /**
   * Cancels a running DateThread and starts a new one: 63, its run with ownCmd as key check, then
   * a read of length callIfSuccess, checksummed at callIfFailure when testCmd is set; results as
   * what 13.
   */
  public void sendCardRead(int dac, int smac, int callIfSuccess, boolean ownCmd, boolean testCmd,
                            int callIfFailure) {
    if (monitorTask != null) {
      monitorTask.cancel(true);
    }
    monitorTask = executor.submit(
        new DateThread(dac, smac, callIfSuccess, ownCmd, testCmd, callIfFailure));
  }

  /**
   * ParamThread writes data of length successCmd, with a checksum at testCmd when dateCmd is set,
   * then sends 56; results arrive as what 6.
   */
  public void sendExtendedCommand(int dac, int smac, int successCmd, int[] data, boolean dateCmd,
                               int testCmd) {
    executor.execute(new ParamThread(dac, smac, successCmd, data, dateCmd, testCmd));
  }

  /**
   * SequenceThread writes keyIndexes of length successCmd1, checksummed at ownCmdMode when ownCmd1
   * is set, sends 56 and 61, then polls, follows the run with cmd2 as key check and reads back;
   * check picks the poll form and results arrive as what 10.
   */
  public void sendCommand(int sourceDac, int targetSmac, int successCmd1, int[] keyIndexes,
                            boolean cmd2, boolean check, boolean ownCmd1, int ownCmdMode) {
    executor.execute(
        new SequenceThread(sourceDac, targetSmac, successCmd1, keyIndexes, cmd2, check, ownCmd1,
            ownCmdMode));
  }

  /**
   * flag1 takes precedence over flag when choosing pollMode; the first poll goes out at once, and
   * runSequence repeats it each second while polling stays set.
   */
  public void sendQueryWithFlags(int key, int mode, boolean flag, boolean flag1) {
    polling = true;
    targetId = key;
    channelIndex = mode;

    if (flag1) {
      pollMode = 2;
    } else if (flag) {
      pollMode = 1;
    } else {
      pollMode = 0;
    }

    sendPollCommands();
  }

  public void sendSlotPayload(int sourceDac, int targetSmac, int[] doorFlags) {
    executor.execute(new PayloadThread(sourceDac, targetSmac, doorFlags));
  }

  public void sendTableWrite(int sourceDac, int targetSmac, Frame[] frames) {
    executor.execute(new TableThread(sourceDac, targetSmac, frames));
  }

  /**
   * AuthThread writes the text or key 0x29 and then the key sequence; results arrive as what 0x1D.
   */
  public void sendText(int address, String text, boolean flag) {
    executor.execute(new AuthThread(address, text, flag));
  }

  /**
   * Sends the same time block from Toaster.toIntArray as type 0x41 to slots 0 to 3 at smac 12
   * without waiting; each send clears the reply queue.
   */
  public void sendTimestamp(long time) {
    int[] arr2 = Toaster.toIntArray(true, time);
    sendCommandWithData(3, 0, 12, 0x41, arr2);
    sendCommandWithData(3, 1, 12, 0x41, arr2);
    sendCommandWithData(3, 2, 12, 0x41, arr2);
    sendCommandWithData(3, 3, 12, 0x41, arr2);
  }

  /**
   * Tears down any current session first, then creates the executor and transport where missing
   * and opens the transport for host; EventHandler handles the link messages under 99.
   */
  public void sendRaw(String host) {
    disconnectAll();

    if (executor == null) {
      executor = Executors.newSingleThreadExecutor();
    }

    if (transport == null) {
      transport = new PacketProtocol(responseHandler);
    }

    transport.open(host);
  }

  public void setActive(boolean suspended1) {
    suspended = suspended1;
  }

  /**
   * ModeSwitchThread sends 0x31 and, 200 ms later, 0x31 with the first entry 1 to one unit,
   * without reading replies.
   */
  public void sendFlag(boolean direct, int dac, int smac) {
    executor.execute(new ModeSwitchThread(direct, dac, smac));
  }

  public boolean isTransportOpen() {
    return transport.isOpen();
  }

  public StatusCode readCountInto(int dac, int targetSmac, ValueHolder<int[]> index) {
    return readRecord(dac, targetSmac, 53, index);
  }

  /**
   * Waits up to 10 s for the command 13 answer echoing the marker: 0 is ACK, any other value NACK.
   */
  public StatusCode requestClose(int dac, int cmd, boolean zero1) {
    int marker1 = zero1 ? 240: 241;
    int[] menu = zero1 ? PATTERN_ALTERNATE : PATTERN_INVERSE;

    CommFrame sent = sendCommandWithData(3, dac, cmd, marker1, menu);
    setStopped(false);
    wakeAfter(true, 10000);

    while (!stopped) {
      awaitPacket();

      if (pendingPackets.size() != 0) {
        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);

        boolean match = matchesReply(sent, reply, 3, 13) && (reply.payload[0] == marker1);
        if (match) {
          int response = readValue(reply.payload);
          wakeAfter(false, 0);
          return response == 0 ? StatusCode.ACK: StatusCode.NACK;
        }
      }
    }

    return StatusCode.TIMEOUT;
  }

  /**
   * Returns ACK when the frames read back equal src, DATAERR when they differ and TIMEOUT after 3
   * s; replies failing the checksum are passed over.
   */
  public StatusCode writeFrames(int sourceDac, int targetSmac, Frame[] src) {
    int[] payload = toPayload(src);
    CommFrame sent = sendRawCommand(sourceDac, targetSmac, payload, payload.length);
    setStopped(false);
    wakeAfter(true, 3000);

    int isFramesEqual;
    while (!stopped) {
      if (pendingPackets.isEmpty()) {
        awaitPacket();
      }

      if (pendingPackets.size() != 0) {
        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);

        if (matchesReply(sent, reply, 3, 22)) {
          if (isValidFrame(reply.payload)) {
            isFramesEqual = framesEqual(src, toDescriptors(reply.payload)) ? 1: 0;
            wakeAfter(false, 3000);
            if (isFramesEqual != 0) {
              return StatusCode.ACK;
            }
            return StatusCode.DATAERR;
          }
        }
      }
    }

    return StatusCode.TIMEOUT;
  }

  public void cancelMonitor() {
    Future localFuture = monitorTask;
    if (localFuture != null) {
      localFuture.cancel(true);
    }
  }

  /**
   * EraseThread reads the two key data parts of unit dac and reports them as what 35.
   */
  public void startErase(int dac) {
    executor.execute(new EraseThread(dac));
  }

  /**
   * Sent without clearing the queue. Setting suspended makes a running runStrokeMeasure finish
   * early.
   */
  public void releaseChannel(int sourceDac, int targetSmac) {
    sendCommandWithDataFlag(3, sourceDac, targetSmac, 18, new int[]{0, 0, 0, 0}, false);
    suspended = true;
  }

  /**
   * ValueThread queries the unit and, on an answer, reads altCmd bytes of data; results arrive as
   * what 42.
   */
  public void sendIndexedCommand(int sourceDac, int targetSmac, int altCmd) {
    executor.execute(new ValueThread(sourceDac, targetSmac, altCmd));
  }

  /**
   * Cancels a running DateSetThread and starts a new one with command 62, checkFail as key check
   * and usePrimary choosing the checksum read at alternateCmd; results arrive as what 12.
   */
  public void startAsyncCommand(int dac, int targetSmac, int successCmd, boolean checkFail,
                           boolean usePrimary, int alternateCmd) {
    if (auxTask != null) {
      auxTask.cancel(true);
    }

    auxTask = executor.submit(
        new DateSetThread(dac, targetSmac, successCmd, checkFail, usePrimary, alternateCmd));
  }

  /**
   * CommandThread writes data of length cmd, waiting first on unit 12's state when smac is 12,
   * then sends 56 and 57; results arrive as what 27.
   */
  public void startExtendedAsync(int sourceDac, int smac, int cmd, int[] data, boolean ownCmd,
                                 int checkCmd) {
    executor.execute(new CommandThread(sourceDac, smac, cmd, data, ownCmd, checkCmd));
  }

  /**
   * Tries sendCheckedData up to three times and stops at the first success: fail, fail, success
   * gives true after three writes, and three failures give false.
   */
  public boolean sendDataBlock(int dac, int smac, int[] data) {
    boolean success = false;

    int attempts = 3;

    while (true) {
      boolean sent = sendCheckedData(dac, smac, data);
      if (sent) {
        attempts = 0;
        success = true;
      } else {
        attempts--;
      }

      if (attempts <= 0) {
        break;
      }
    }

    return success;
  }

  /**
   * Waits up to 10 s for the command 20 answer echoing type; 0 is ACK and -1 NACK, other values
   * are passed over until the deadline.
   */
  public StatusCode sendTimedCommand(int dac, int smac, int type) {
    CommFrame sent = sendCommandWithPayload(dac, smac, type, new int[]{0, 0, 0, 0});
    setStopped(false);
    wakeAfter(true, 10000);

    while (!stopped) {
      awaitPacket();

      if (pendingPackets.size() != 0) {
        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);

        if (matchesReply(sent, reply, 3, 20) && reply.payload[0] == type) {
          int response = readValue(reply.payload);

          if (response == 0) {
            wakeAfter(false, 0);
            return StatusCode.ACK;
          }

          if (response == -1) {
            wakeAfter(false, 0);
            return StatusCode.NACK;
          }
        }
      }
    }

    return StatusCode.TIMEOUT;
  }

  public StatusCode readDeviceData(int dac, int cmd, ValueHolder<int[]> out) {
    return readRecord(dac, cmd, 56, out);
  }

  public void cancelAux() {
    Future f = auxTask;
    if (f != null) {
      f.cancel(true);
    }
  }

  /**
   * Starts 61 at smac 12 without waiting for the answer; the queue is cleared before the send.
   */
  public void sendOpen(int dac) {
    sendCommandWithData(3, dac, 12, 61, new int[]{0, 0, 0, 0});
  }

  /**
   * Reverse during a gate's system test: 61 goes to the door controller again, and the door
   * reverses. The queue is kept and nothing is read here, so the test thread's waitForFinish takes
   * the acceptance (61 with 0 keeps it waiting) and the run goes on until it is stopped.
   */
  public void resetMonitor(int dac) {
    sendCommandWithDataFlag(3, dac, 12, 61, new int[]{0, 0, 0, 0}, false);
  }

  /**
   * The command 17 request goes out twice and the queue is kept.
   */
  public void closeChannel(int dac, int smac) {
    sendShortCommand(3, dac, smac, 17, 0, 0, false);
    sendShortCommand(3, dac, smac, 17, 0, 0, false);
  }

  /**
   * Same as sendSingleCommandWithValue without extra data: 61 is sent with four zeros, bus becomes
   * the read length and suspend the key check flag.
   */
  public void sendSingleCommand(int sourceDac, int targetSmac, int bus, boolean suspend,
                                  boolean ownCmd, int callIfFailure) {
    responseHandler.removeMessages(301);

    if (commandTask != null) {
      commandTask.cancel(true);
    }

    commandTask = executor.submit(
        new SendThread(sourceDac, targetSmac, bus, suspend, null, ownCmd, callIfFailure));
  }

  /**
   * With extra set, units 12 and 13 have to report 1 in bits 5-4 of the info byte, or the check
   * ends with SYSTEMERR.
   */
  public StatusCode sendOpenCheck(int dac, int smac) {
    return waitForFinish(dac, smac, 61, true);
  }

  public StatusCode readHwVersion(int sourceDac, int targetSmac, ValueHolder<int[]> index) {
    return readRecord(sourceDac, targetSmac, 55, index);
  }

  /**
   * Sets stopped, cancels the runSequence task, shuts the executor down with 500 ms for running
   * tasks before forcing it, and closes the transport. Both are null afterwards, so sendRaw is
   * needed before the next command.
   */
  public void disconnectAll() {
    stopped = true;
    Future pending = pendingTask;
    if (pending != null) {
      pending.cancel(true);
      pendingTask = null;
    }
    ExecutorService service = executor;
    if (service != null) {
      try {
        service.shutdown();
        if (!executor.awaitTermination(500L, TimeUnit.MILLISECONDS)) {
          executor.shutdownNow();
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
        executor.shutdownNow();
      }
      executor = null;
    }
    PacketProtocol protocol = transport;
    if (protocol != null) {
      protocol.close();
      transport = null;
    }
  }

  /**
   * Replaces any running live view: running is set and the unit stored before the task starts, so
   * runSequence sees both; its results arrive as what 21 with arg1 0.
   */
  public void closeDevice(int task) {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    setRunning(true);
    setAddress(task);
    pendingTask = executor.submit(new StartThread(task));
  }

  /**
   * Sends command 2 of type 0 and returns ACK without waiting.
   */
  public StatusCode sendSetupAck(int dac, int smac) {
    buildCommandSingle(3, dac, smac, 0);
    return StatusCode.ACK;
  }

  public StatusCode requestData112(int dac, int targetSmac, ValueHolder<int[]> index) {
    return readRecord(dac, targetSmac, 112, index);
  }

  /**
   * ConfirmThread scans states and then collects the bus 2 answers of dac; results arrive as what
   * 20.
   */
  public void selectSlot(int dac) {
    executor.execute(new ConfirmThread(dac));
  }

  public boolean openTransport() {
    return transport.isReady();
  }

  public StatusCode requestValue(int dacNumber, int counter, ValueHolder<int[]> out) {
    return readRecord(dacNumber, counter, 8, out);
  }

  /**
   * ClearChannelsThread sends 48 to the other active slots and collects the answers of key;
   * results arrive as what 1.
   */
  public void unlockSlot(int key) {
    executor.execute(new ClearChannelsThread(key));
  }

  /**
   * TwoArgThread collects records of marker j from dac i on bus 2; results arrive as what 32.
   */
  public void sendRegisterRead(int i, int j) {
    executor.execute(new TwoArgThread(2, i, 0, j));
  }

  public boolean releaseTransport() {
    return transport.isBusy();
  }

  public StatusCode requestStartTime(int sourceDac, int targetSmac, ValueHolder<int[]> index) {
    return readRecord(sourceDac, targetSmac, 60, index);
  }

  public void cancelCommand() {
    responseHandler.removeMessages(301);
    if (commandTask != null) {
      commandTask.cancel(true);
    }
  }

  /**
   * Cancels any commandTask and a pending 301, then starts SleepThread for this unit.
   */
  public void markPending(int targetSmac) {
    responseHandler.removeMessages(301);
    if (commandTask != null) {
      commandTask.cancel(true);
    }
    commandTask = executor.submit(new SleepThread(targetSmac));
  }

  public void queueRefresh(int sourceDac, int targetSmac) {
    executor.execute(new AuxThread(sourceDac, targetSmac));
  }

  public StatusCode sendStop(int sourceDac, int targetSmac) {
    return sendCommandForResult(sourceDac, targetSmac, 58, null, null);
  }

  public StatusCode requestEndTime(int sourceDac, int targetSmac, ValueHolder<int[]> index) {
    return readRecord(sourceDac, targetSmac, 100, index);
  }

  /**
   * Ends a worker's exchange: command mode off and any remaining replies dropped.
   */
  public void clearTransport() {
    transport.setCommandMode(false);
    pendingPackets.clear();
  }

  /**
   * Asks unit dac at smac 12 for command 16 info on every pass, for up to 7 s, until the low four
   * bits of the fourth byte are 0, 3 or 6; after the deadline it returns the same way.
   */
  public void waitForMeasureState(int dac) {
    setStopped(false);
    wakeAfter(true, 7000);
    while (!stopped) {
      CommFrame sent = buildCommand(3, dac, 12, 16, 0, 0);
      if (pendingPackets.isEmpty()) {
        awaitPacket();
      }
      if (pendingPackets.size() == 0) {
        continue;
      }
      CommFrame reply = pendingPackets.get(0);
      pendingPackets.remove(0);
      if (!matchesReply(sent, reply, 3, 16)) {
        continue;
      }
      int state = reply.payload[3] & 0xf;
      if (state == 0 || state == 3 || state == 6) {
        wakeAfter(false, 7000);
        break;
      }
    }
  }

  public StatusCode sendStatusQuery(int dac, int targetSmac) {
    return sendCommandForResult(dac, targetSmac, 57, null, null);
  }

  public void closeTransport() {
    executor.execute(new InitThread());
  }

  /**
   * The run is accepted with 0 and lasts until the unit reports its end (61 with 255), as long as
   * the test runs.
   */
  public StatusCode sendReset(int sourceDac, int targetSmac) {
    StatusCode status = sendCommandForResult(sourceDac, targetSmac, 61, null, new ValueHolder<Integer>());
    return status == StatusCode.ACK ? sendOpenCheck(sourceDac, targetSmac) : status;
  }

  public void reconnectTransport() {
    // ReadAllThread writes key 16 with values 0 to 3 in turn; results arrive as what 36.
    executor.execute(new ReadAllThread(16, 36));
  }

  /**
   * Builds the expected value from the current local time: years counted from 2000, months from 1
   * as Time counts them from 0, then day and hour, combined by Toaster.toLong; the unit's type 62
   * value must equal it for ACK.
   */
  public StatusCode readDateTime(int sourceDac, int targetSmac) {
    Time localTime = new Time();
    localTime.setToNow();
    int j = localTime.year - 2000;
    int k = localTime.month + 1;
    int m = localTime.monthDay;
    int n = localTime.hour;
    int i = (int) Toaster.toLong(true, j, k, m, n);
    return sendCheckCommand(sourceDac, targetSmac, 62, i);
  }

  /**
   * StatusThread scans states with 49; results arrive as what 0.
   */
  public void finishCommand() {
    executor.execute(new StatusThread(49));
  }

  /**
   * Same comparison as readDateTime, with type 63.
   */
  public StatusCode writeDateTime(int sourceDac, int targetSmac) {
    Time localTime = new Time();
    localTime.setToNow();
    int i = localTime.year - 2000;
    int j = localTime.month + 1;
    int k = localTime.monthDay;
    int m = localTime.hour;
    int i1 = (int) Toaster.toLong(true, i, j, k, m);
    return sendCheckCommand(sourceDac, targetSmac, 63, i1);
  }

  /**
   * StatusThread scans states with 48; results arrive as what 0.
   */
  public void abortCommand() {
    executor.execute(new StatusThread(48));
  }

  /**
   * Sends command 2 of type 1 and returns the frame with ACK at once, so later replies can be
   * matched against its dac and targetSmac.
   */
  public CommandReply prepareFrame(int dac, int smac) {
    CommandReply status = new CommandReply();

    CommFrame sent = buildCommandSingle(3, dac, smac, 1);
    status.frame = sent;
    status.status = StatusCode.ACK;
    return status;
  }

  /**
   * Starts a worker's exchange: old replies dropped and the transport put in command mode.
   */
  public void clearPackets() {
    pendingPackets.clear();
    transport.setCommandMode(true);
  }

  /**
   * Sends the type 15 command 5 with dataSize 1 twice and a command 8 info request on bus 2, all
   * to the stored address.
   */
  public void sendResetPair() {
    int dac = getAddress();

    sendCommand(2, dac, 0, 15, 1, 0, 0, 255);
    sendCommand(2, dac, 0, 15, 1, 0, 0, 255);
    buildCommand(2, dac, 0, 8, 0, 0);
  }

  public void flushPending() {
    executor.execute(new ModeResetThread());
  }

  /**
   * Clears running and interrupts the live view; returns Future.cancel's result, or true when
   * nothing was started.
   */
  public boolean cancelPending() {
    setRunning(false);
    Future localFuture = pendingTask;
    if (localFuture != null) {
      return localFuture.cancel(true);
    }
    return true;
  }

  /**
   * Sends the type 15 command 5 with dataSize 0 twice to the stored address.
   */
  public void sendCancelPair() {
    int i = getAddress();
    int marker1 = 15;
    int securityOff = 0;
    int marker2 = 0;
    int destuffing = 0;
    int marker3 = 255;
    sendCommand(2, i, 0, marker1, securityOff, marker2, destuffing, marker3);
    sendCommand(2, i, 0, marker1, securityOff, marker2, destuffing, marker3);
  }

  /**
   * Sends the stop form of the current poll twice on bus 2, with dataSize 0 or isSet 0, then
   * clears the poll settings so runSequence stops repeating it.
   */
  public void stopRound() {
    switch (pollMode) {
      case 1:
        sendCommand(2, targetId, channelIndex, 0x11, 0, 2, 1, 0);
        sendCommand(2, targetId, channelIndex, 0x11, 0, 2, 1, 0);
        break;
      case 2:
        sendCommand(2, targetId, channelIndex, 0x11, 0, 2, 2, 0);
        sendCommand(2, targetId, channelIndex, 0x11, 0, 2, 2, 0);
        break;
      default:
        buildCommand(2, targetId, channelIndex, 0x11, 0, 0);
        buildCommand(2, targetId, channelIndex, 0x11, 0, 0);
    }

    polling = false;
    targetId = 0;
    channelIndex = 0;
    pollMode = 0;
  }

  /**
   * Stops the live view and reports as what 22: 3 when its task could not be cancelled, 9 when
   * there was none; then broadcasts 48 and reports 0, so the receiver can get two messages.
   */
  public void stopTimers() {
    setRunning(false);
    int j;
    Future localFuture = pendingTask;
    if (localFuture != null) {
      if (!localFuture.cancel(true)) {
        j = 3;
        requestRaw(22, 0, j, null);
      }
    } else {
      j = 9;
      requestRaw(22, 0, j, null);
    }
    int destuffing = 0;
    int[] arrayOfInt = new int[4];
    for (int m = 0; m < arrayOfInt.length; m++) {
      arrayOfInt[m] = destuffing;
    }
    sendCommandWithData(0, 0, 0, 48, arrayOfInt);
    requestRaw(22, 0, destuffing, null);
  }

  /**
   * StateScanThread scans states with 48; results arrive as what 18.
   */
  public void startInitThread() {
    executor.execute(new StateScanThread());
  }

  /**
   * ResetPrepThread scans states with 48; results arrive as what 2.
   */
  public void startResetThread() {
    executor.execute(new ResetPrepThread());
  }

  /**
   * Holds the session only weakly, so a queued message does not keep a discarded session alive;
   * messages arriving after that are ignored.
   */
  private static class EventHandler extends Handler {
    private final WeakReference<CommandSession> sessionRef;

    EventHandler(CommandSession session) {
      sessionRef = new WeakReference<>(session);
    }

    @Override
    public void handleMessage(Message message) {
      CommandSession session = sessionRef.get();
      if (session == null) {
        return;
      }

      switch (message.what) {
        // 301 is the deadline set by sendSlotQuery.
        case 301:
          if (session.commandTask != null) {
            session.commandTask.cancel(true);
          }
          return;

        case 99:
          // Link code 22 clears linkLost before the handshake thread starts, so later waits can
          // block again.
          if (message.arg1 == 22) {
            session.linkLost = false;
            session.startStatusThread();
          }
          // Every link message goes on to callbackHandler under what 99 with the same two
          // arguments.
          session.requestRaw(message.what, message.arg1, message.arg2, null);
          // 28, the lost link, ends the wait that no frame will end now.
          if (message.arg1 == 28) {
            session.linkLost = true;
            session.wakeWaiters();
          }
          return;

        case 100:
          HtLogger.logData("add requested packet!");
          // Frames are queued on this handler's thread, and the wake lets whichever wait is
          // blocked take them.
          session.pendingPackets.add((CommFrame) message.obj);
          session.wakeWaiters();
          return;
      }
    }
  }

  /**
   * Writes key index first with values 0 to 3, stopping at the first failure; each step is
   * reported under what second with the value as arg1.
   */
  private class ReadAllThread extends Thread {
    private int first;
    private int second;

    private ReadAllThread(int paramInt1, int paramInt2) {
      first = paramInt1;
      second = paramInt2;
    }

    @Override
    public void run() {
      clearPackets();
      if ((sendStartCommand(first, 0, second, 0)) &&
          (sendStartCommand(first, 1, second, 1)) &&
          (sendStartCommand(first, 2, second, 2))) {
        sendStartCommand(first, 3, second, 3);
      }
      clearTransport();
    }
  }

  private class AuthThread extends Thread {
    private int channel;
    private String text;
    private boolean flag;

    private AuthThread(int address, String text, boolean isChecksumAvailable) {
      channel = address;
      this.text = text;
      flag = isChecksumAvailable;
    }

    @Override
    public void run() {
      clearPackets();
      // flag skips the text: key 0x29 is written instead of the text and key 0x28. Keys 1, 2 and 3
      // follow, stopping at the first failure; the steps are numbered 0 to 5 under what 0x1D.
      boolean success = flag ? sendStartCommand(0x29, 0, 0x1D, 2) : (
          checkAndSendText(text, 0x1D, 0) && (sendStartCommand(0x28, 0, 0x1D, 1)));

      int cmd1 = 0x1D;
      if (success && sendStartCommand(1, channel, cmd1, 3) && sendStartCommand(2, 0, cmd1, 4)) {
        sendStartCommand(3, 0, cmd1, 5);
      }
      clearTransport();
    }
  }

  private class InitThread extends Thread {
    @Override
    public void run() {
      clearPackets();
      // Writes key 0 with value 0 and reports as what 0x1C.
      sendStartCommand(0, 0, 0x1c, 0);
      clearTransport();
    }
  }

  private class ModeSwitchThread extends Thread {
    private int slot;
    private int group;
    private boolean fast;

    private ModeSwitchThread(boolean paramBoolean, int paramInt1, int paramInt2) {
      slot = paramInt1;
      group = paramInt2;
      fast = paramBoolean;
    }

    @Override
    public void run() {
      clearPackets();
      int[] arrayOfInt = {0, 0, 0, 0};
      // fast broadcasts the first 0x31 on bus 0, otherwise it goes to slot on bus 2; after 200 ms
      // the unit at slot and group gets 0x31 with the first entry 1.
      if (fast) {
        sendCommandWithData(0, 0, 0, 0x31, arrayOfInt);
      } else {
        sendCommandWithData(2, slot, 0, 0x31, arrayOfInt);
      }
      try {
        Thread.sleep(200L);
      } catch (InterruptedException localInterruptedException) {
      }
      arrayOfInt[0] = 1;
      sendCommandWithData(3, slot, group, 0x31, arrayOfInt);
      clearTransport();
    }
  }

  private class StartThread extends Thread {
    private int smac;

    private StartThread(int smac) {
      this.smac = smac;
    }

    @Override
    public void run() {
      clearPackets();
      // runSequence for the unit whose dac is smac, reported as what 21 with step 0.
      runSequence(smac, 21, 0);
      clearTransport();
    }
  }

  private class ConfirmThread extends Thread {
    private int address;

    private ConfirmThread(int address) {
      this.address = address;
    }

    @Override
    public void run() {
      clearPackets();
      int cmd2 = 20;
      boolean isChecksum = false;
      // A state scan with 0x30 comes first as step 0; only on its success are the bus 2 answers of
      // address collected as step 1, both under what 20.
      if ((sendAndWaitStates(0, 0, 0x30, cmd2, 0))) {
        int i = 1;
        collectBatchWithFlag(2, address, 0, isChecksum, 0x30, cmd2, i);
      }
      clearTransport();
    }
  }

  private class StateScanThread extends Thread {
    @Override
    public void run() {
      clearPackets();
      sendAndWaitStates(0, 0, 48, 18, 0);
      clearTransport();
    }
  }

  private class InfoThread extends Thread {
    private int address;

    private InfoThread(int address) {
      this.address = address;
    }

    @Override
    public void run() {
      // Data block for the 0x34 slot list: 9, the address and two zeros.
      int[] arrayOfInt = {9, address, 0, 0};
      clearPackets();
      sendSlotList(address, arrayOfInt, 19, 0);
      clearTransport();
    }
  }

  private class ModeResetThread extends Thread {

    private ModeResetThread() {
    }

    @Override
    public void run() {
      clearPackets();
      // Broadcast scan with 49, reported as what 17.
      collectBatchWithFlag(0, 0, 0, false, 49, 17, 0);
      clearTransport();
    }
  }

  private class ValueThread extends Thread {
    private int dac;
    private int smac;
    private int value;

    private ValueThread(int i, int j, int k) {
      dac = i;
      smac = j;
      value = k;
    }

    @Override
    public void run() {
      clearPackets();
      // Query as step 0, then on success a data read of length value as step 1, both under what
      // 42.
      boolean success = sendQueryCommand(dac, smac, 42, 0);
      if (success) {
        sendDataCommandWithAck(dac, smac, value, null, 4, 42, 1);
      }
      clearTransport();
    }
  }

  private class CommandThread extends Thread {
    private int dac;
    private int smac;
    private int command;
    private int[] data;
    private boolean flag;
    private int extra;

    private CommandThread(int paramInt1, int paramInt2, int paramInt3, int[] dataIn, boolean paramBoolean,
                          int extraIn) {
      this.dac = paramInt1;
      this.smac = paramInt2;
      this.command = paramInt3;
      this.data = dataIn;
      this.flag = paramBoolean;
      this.extra = extraIn;
    }

    @Override
    public void run() {
      clearPackets();
      // Unit 12 is first waited on until waitForMeasureState sees one of its states or its 7 s
      // pass.
      if (this.smac == 12) {
        waitForMeasureState(dac);
      }
      // flag picks the write with a checksum at extra, and command is the length. 56 and then 57
      // follow only on success, as steps 0 to 2 under what 27.
      boolean result = flag ?
                       sendDataCommand(dac, this.smac, extra, command, data, 21, 27, 0) :
                       sendDataCommandWithAck(dac, this.smac, command, data, 21, 27, 0);

      if (result && sendCommandWithDefaults(dac, this.smac, 56, null, 27, 1)) {
        sendCommandWithDefaults(dac, this.smac, 57, null, 27, 2);
      }
      clearTransport();
    }
  }

  private class RepeatThread extends Thread {
    private int dac;
    private int smac;
    private int command;
    private int delay;
    private int extra;

    private RepeatThread(int paramInt1, int paramInt2, int paramInt3, int delayIn, int extraIn) {
      this.dac = paramInt1;
      this.smac = paramInt2;
      this.command = paramInt3;
      this.delay = delayIn;
      this.extra = extraIn;
    }

    @Override
    public void run() {
      clearPackets();
      // Reads record type command and compares it with delay as the expected value, reporting as
      // what extra.
      sendAndWaitAck6(dac, smac, command, delay, extra, 0);
      clearTransport();
    }
  }

  private class PayloadThread extends Thread {
    private int address;
    private int cid;
    private int[] payload;

    private PayloadThread(int paramInt1, int paramInt2, int[] payloadIn) {
      this.address = paramInt1;
      this.cid = paramInt2;
      this.payload = payloadIn;
    }

    @Override
    public void run() {
      clearPackets();
      // Level query reported as what 39.
      sendLevelQuery(address, cid, payload, 39, 0);
      clearTransport();
    }
  }

  private class TwoArgThread extends Thread {
    private int bus;
    private int dac;
    private int smac;
    private int type;

    private TwoArgThread(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
      this.bus = paramInt1;
      this.dac = paramInt2;
      this.smac = paramInt3;
      this.type = paramInt4;
    }

    @Override
    public void run() {
      clearPackets();
      int securityOff = 0;
      int marker1 = 32;
      // Records of marker type from dac on bus bus, reported as what 32.
      sendFinishWithCallback(bus, dac, smac, type, marker1, securityOff);
      clearTransport();
    }
  }

  private class AuxThread extends Thread {
    private int sourceDac;
    private int targetSmac;

    private AuxThread(int dac, int targetSmac) {
      this.sourceDac = dac;
      this.targetSmac = targetSmac;
    }

    @Override
    public void run() {
      clearPackets();
      int marker3 = 0;
      int marker2 = 38;
      // Records of marker 0x33, reported as what 38.
      sendFinishCheck(sourceDac, targetSmac, marker2, marker3);
      clearTransport();
    }
  }

  private class DateThread extends Thread {
    private int dac;
    private int smac;
    private int value;
    private boolean flag;
    private boolean flag2;
    private int extra;

    private DateThread(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean1, boolean paramBoolean2,
                       int paramInt4) {
      this.dac = paramInt1;
      this.smac = paramInt2;
      this.value = paramInt3;
      this.flag = paramBoolean1;
      this.flag2 = paramBoolean2;
      this.extra = paramInt4;
    }

    @Override
    public void run() {
      clearPackets();
      // 63 has to be accepted and run to its end before the data read; steps 0 to 2 under what 13,
      // with flag2 choosing the checksum read at extra.
      boolean success = sendCommandWithDefaults(dac, smac, 0x3f, null, 13, 0)
                        && sendEnableCommand(dac, smac, 0x3f, flag, 13, 1);

      if (success) {
        if (flag2) {
          sendDataCommand(dac, smac, extra, value, null, 4, 13, 2);
        } else {
          sendDataCommandWithAck(dac, smac, value, null, 4, 13, 2);
        }
      }
      clearTransport();
    }
  }

  private class DateSetThread extends Thread {
    private int dac;
    private int smac;
    private int value;
    private boolean flag;
    private boolean flag2;
    private int extra;

    private DateSetThread(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean1, boolean paramBoolean2,
                          int paramInt4) {
      this.dac = paramInt1;
      this.smac = paramInt2;
      this.value = paramInt3;
      this.flag = paramBoolean1;
      this.flag2 = paramBoolean2;
      this.extra = paramInt4;
    }

    @Override
    public void run() {
      clearPackets();
      // 62 has to be accepted and run to its end before the data read; steps 0 to 2 under what 12,
      // with flag2 choosing the checksum read at extra.
      boolean success = sendCommandWithDefaults(dac, smac, 62, null, 12, 0)
                        && sendEnableCommand(dac, smac, 62, flag, 12, 1);
      if (success) {
        if (flag2) {
          sendDataCommand(dac, smac, extra, value, null, 4, 12, 2);
        } else {
          sendDataCommandWithAck(dac, smac, value, null, 4, 12, 2);
        }
      }
      clearTransport();
    }
  }

  private class EraseThread extends Thread {
    private int address;

    private EraseThread(int address) {
      this.address = address;
    }

    @Override
    public void run() {
      clearPackets();
      int security = 35;
      int marker = 0;
      // Key data of unit address reported as what 35 with arg1 0.
      waitForDoorConfirm(address, security, marker);
      clearTransport();
    }
  }

  private class SleepThread extends Thread {
    private int address;

    private SleepThread(int address) {
      this.address = address;
    }

    @Override
    public void run() {
      int failureMode = 12;
      int securityBit = 33;
      clearPackets();
      // 61 at smac 12 as what 33, followed to its end with the key check; after success the thread
      // sleeps 500 ms before leaving command mode.
      if (sendCommandWithDefaults(address, failureMode, 61, null, securityBit, 0)
          && sendEnableCommand(address, failureMode, 61, true, securityBit, 1)) {
        try {
          Thread.sleep(500L);
        } catch (InterruptedException localInterruptedException) {
          HtLogger.logWarning("interrrupted");
        }
      }
      clearTransport();
    }
  }

  private class SequenceThread extends Thread {
    private int dac;
    private int smac;
    private int value;
    private int[] data;
    private boolean flag;
    private boolean flag2;
    private boolean flag3;
    private int extra;

    private SequenceThread(int paramInt1, int paramInt2, int paramInt3, int[] dataIn, boolean paramBoolean1, boolean paramBoolean2,
                           boolean paramBoolean3, int extraIn) {
      this.dac = paramInt1;
      this.smac = paramInt2;
      this.value = paramInt3;
      this.data = dataIn;
      this.flag = paramBoolean1;
      this.flag2 = paramBoolean2;
      this.flag3 = paramBoolean3;
      this.extra = extraIn;
    }

    @Override
    public void run() {
      clearPackets();
      // Write, 56 and 61 are steps 0 to 2 under what 10; only when all three succeed does the poll
      // start, the run get followed as step 3, the data be read back as step 4 and the poll stop.
      // Step 4 runs whatever step 3 gave.
      if (((this.flag3) ?
           sendDataCommand(this.dac, smac, extra, value, data, 21, 10, 0) :
           sendDataCommandWithAck(dac, smac, value, data, 21, 10, 0))
          && sendCommandWithDefaults(dac, smac, 56, null, 10, 1)
          && sendCommandWithDefaults(dac, smac, 61, null, 10, 2)) {
        if (flag2) {
          // flag2 picks the command 5 form of the 0x11 poll, dataSize 1 to start and 0 to stop;
          // otherwise the command 4 form, isSet 3 to start and 0 to stop.
          sendCommand(3, dac, smac, 17, 1, 2, 1, 0);
        } else {
          buildCommand(3, dac, smac, 17, 0, 3);
        }
        sendEnableCommand(dac, smac, 61, flag, 10, 3);
        sendDataCommandWithAck(dac, smac, value, null, 4, 10, 4);
        if (flag2) {
          sendCommand(3, dac, smac, 17, 0, 2, 1, 0);
          sendCommand(3, dac, smac, 17, 0, 2, 1, 0);
        } else {
          buildCommand(3, dac, smac, 0x11, 0, 0);
          buildCommand(3, dac, smac, 0x11, 0, 0);
        }
      }
      clearTransport();
    }
  }

  private class SendThread extends Thread {
    private int dac;
    private int smac;
    private int value;
    private boolean flag;
    private int[] data;
    private boolean flag2;
    private int extra;

    private SendThread(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean1, int[] dataIn, boolean paramBoolean2,
                       int extraIn) {
      dac = paramInt1;
      smac = paramInt2;
      value = paramInt3;
      flag = paramBoolean1;
      data = dataIn;
      flag2 = paramBoolean2;
      extra = extraIn;
    }

    @Override
    public void run() {
      clearPackets();
      // 61 with data is step 0; on success the run is followed as step 1 and the data read as step
      // 2 whatever step 1 gave, all under what 8.
      boolean success = sendCommandWithDefaults(dac, smac, 61, data, 8, 0);

      if (success) {
        sendEnableCommand(dac, smac, 61, flag, 8, 1);

        if (flag2) {
          sendDataCommand(dac, smac, extra, value, null, 4, 8, 2);
        } else {
          sendDataCommandWithAck(dac, smac, value, null, 4, 8, 2);
        }
      }

      clearTransport();
    }
  }

  private class TableThread extends Thread {
    private int dac;
    private int smac;
    private Frame[] frames;

    private TableThread(int paramInt1, int paramInt2, Frame[] frames) {
      dac = paramInt1;
      smac = paramInt2;
      this.frames = frames;
    }

    @Override
    public void run() {
      clearPackets();
      // Frame table as step 0, then 0x38 and 0x39 as steps 1 and 2, each only after the previous
      // one succeeds, under what 0x22.
      if (sendFrameSet(dac, smac, frames, 0x22, 0)) {
        boolean success = sendCommandWithDefaults(dac, smac, 0x38, null, 0x22, 1);
        if (success) {
          sendCommandWithDefaults(dac, smac, 0x39, null, 0x22, 2);
        }
      }
      clearTransport();
    }
  }

  private class ParamThread extends Thread {
    private int dac;
    private int smac;
    private int value;
    private int[] data;
    private boolean flag;
    private int extra;

    private ParamThread(int paramInt1, int paramInt2, int paramInt3, int[] dataIn, boolean paramBoolean,
                        int extraIn) {
      dac = paramInt1;
      smac = paramInt2;
      value = paramInt3;
      data = dataIn;
      flag = paramBoolean;
      extra = extraIn;
    }

    @Override
    public void run() {
      int marker5 = 6;
      clearPackets();
      // Unit 12 is first waited on through waitForMeasureState; the write is step 0 and 56 step 1
      // under what 6.
      if (smac == 12) {
        waitForMeasureState(dac);
      }
      boolean success = flag ?
                        sendDataCommand(dac, smac, extra, value, data, 21, marker5, 0) :
                        sendDataCommandWithAck(dac, smac, value, data, 21, marker5, 0);
      if (success) {
        sendCommandWithDefaults(dac, smac, 56, null, marker5, 1);
      }
      clearTransport();
    }
  }

  private class MeasureThread extends Thread {
    private int dac;
    private int smac;
    private int value;
    private boolean flag;
    private int extra;

    private MeasureThread(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean,
                          int extraIn) {
      dac = paramInt1;
      smac = paramInt2;
      value = paramInt3;
      flag = paramBoolean;
      extra = extraIn;
    }

    @Override
    public void run() {
      clearPackets();
      // Data read as what 31, with the checksum check at extra when flag is set.
      if (flag) {
        sendDataCommand(dac, smac, extra, value, null, 4, 31, 0);
      } else {
        sendDataCommandWithAck(dac, smac, value, null, 4, 31, 0);
      }
      clearTransport();
    }
  }

  private class ResetPrepThread extends Thread {
    private ResetPrepThread() {
    }

    @Override
    public void run() {
      clearPackets();
      // State scan with 48, reported as what 2.
      sendAndWaitStates(0, 0, 48, 2, 0);
      clearTransport();
    }
  }

  private class ClearChannelsThread extends Thread {
    private int address;

    private ClearChannelsThread(int address) {
      this.address = address;
    }

    @Override
    public void run() {
      clearPackets();
      // Every active slot other than address gets 48; then the bus 2 answers of address to 49 are
      // collected as what 1.
      boolean[] arrayOfBoolean = copyActiveChannels();
      for (int n = 0; n < arrayOfBoolean.length; n++) {
        if ((n != address) && arrayOfBoolean[n]) {
          sendCommandWithData(2, n, 0, 48, new int[]{0, 0, 0, 0});
        }
      }
      collectBatchWithFlag(2, address, 0, false, 49, 1, 0);
      clearTransport();
    }
  }

  private class StatusThread extends Thread {
    int command = 0;

    private StatusThread(int i) {
      this.command = i;
    }

    @Override
    public void run() {
      clearPackets();
      // State scan with command, 48 from abortCommand or 49 from finishCommand, reported as what
      // 0.
      sendAndWaitStates(0, 0, command, 0, 0);
      clearTransport();
    }
  }

  private class MainLoopThread extends Thread {
    @Override
    public void run() {
      // Reports 99 with 23 before the handshake and 99 with 24 once it succeeds; each failure
      // reports 99 with 27 and tears the session down.
      requestRaw(99, 23, -1, null);
      clearPackets();
      // Challenge-response handshake: answer the device's challenge with the table entry.
      createKeyPacket(12, 0);
      setStopped(false);
      wakeAfter(true, 2000);

      int i1;
      while (true) {
        // A deadline seen here ends the first phase without a table lookup; one that ends the wait
        // with nothing queued fails the handshake just below.
        if (stopped) {
          i1 = 0;
          break;
        }

        if (pendingPackets.isEmpty()) {
          awaitPacket();
        }
        if (pendingPackets.size() == 0) {
          clearTransport();
          requestRaw(99, 27, -1, null);
          disconnectAll();
          return;
        }

        CommFrame reply = pendingPackets.get(0);
        pendingPackets.remove(0);
        if ((reply.kind == 1) && (reply.reply == 1) && (reply.index == 12)) {
          // reply.value indexes the 272-entry table, so it has to lie from 0 to 271.
          i1 = dataTable[reply.value];
          break;
        }
      }

      wakeAfter(false, 0);
      clearTransport();
      clearPackets();

      CommFrame sent = createKeyPacket(13, i1);
      setStopped(false);
      wakeAfter(true, 2000);

      while (!stopped) {
        if (pendingPackets.isEmpty()) {
          awaitPacket();
        }
        if (pendingPackets.size() == 0) {
          clearTransport();
          requestRaw(99, 27, -1, null);
          disconnectAll();
          return;
        }

        CommFrame reply1 = pendingPackets.get(0);
        pendingPackets.remove(0);
        // Only the key reply to index 13 counts, and any nonzero value in it rejects the answer.
        if ((reply1.kind != 1) || (reply1.reply != 1) || (reply1.index != sent.index)) {
          continue;
        }
        if (reply1.value != 0) {
          clearTransport();
          requestRaw(99, 27, -1, null);
          disconnectAll();
          return;
        }
        break;
      }

      // Command mode is turned off before the success report.
      transport.setCommandMode(false);
      wakeAfter(false, 0);
      clearTransport();
      requestRaw(99, 24, -1, null);
    }
  }

  /**
   * A blocking result together with the frame that was sent, so later replies can be matched
   * against that frame.
   */
  public class CommandReply {
    public StatusCode status;
    public CommFrame frame;

    public CommandReply() {
    }
  }

  /**
   * value and count are set only when runStrokeMeasure sees the completion reply.
   */
  public class StatusReport {
    public StatusCode status;
    public int value;
    public int count;

    public StatusReport() {
    }
  }
}
