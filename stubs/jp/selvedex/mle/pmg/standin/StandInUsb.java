/*
 * Stand-in for the native engine library "PMG" (outside code that can't be had): the USB audio
 * device with MIDI that it drives. Part of the engine stand-in that ShadowPMGJni plays under
 * Robolectric; see README.md. The device is played plainly: what is sent to it as MIDI comes back
 * as received MIDI while MIDI runs, and unplug() (for tests) raises the engine's fatal-error
 * callback registered with setUsbAudioErrorCB.
 */
package jp.selvedex.mle.pmg.standin;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;

/** USB audio and MIDI device. */
class StandInUsb {
    private boolean mDevice = false;
    private boolean mMidiRunning = false;
    private final ArrayDeque<byte[]> mReceived = new ArrayDeque<>();
    private Object mCallbackPlayer = null;
    private String[] mCallbackNames = null;

    synchronized boolean setDevice(int fd, byte[] rawDescriptors, int rawDescriptorsLength) {
        if (fd < 0 || null == rawDescriptors || rawDescriptorsLength <= 0 || rawDescriptorsLength > rawDescriptors.length) {
            return false;
        }
        mDevice = true;
        return true;
    }

    synchronized void setErrorCallback(Object player, String className, String instanceMethod, String callbackMethod) {
        mCallbackPlayer = player;
        mCallbackNames = new String[] {className, instanceMethod, callbackMethod};
    }

    synchronized void startMidi() {
        mMidiRunning = true;
    }

    synchronized void stopMidi() {
        mMidiRunning = false;
        mReceived.clear();
    }

    synchronized void stopUsb() {
        mDevice = false;
    }

    synchronized boolean send(byte[] message, int size) {
        if (!mDevice || !mMidiRunning || null == message || size <= 0 || size > message.length) {
            return false;
        }
        mReceived.add(Arrays.copyOf(message, size));
        return true;
    }

    synchronized int receivedSize() {
        byte[] head = mReceived.peek();
        return (!mMidiRunning || null == head) ? -1 : head.length;
    }

    synchronized boolean receive(byte[] message, int size) {
        byte[] head = mReceived.peek();
        if (null == head || null == message || size < head.length || message.length < head.length) {
            return false;
        }
        mReceived.poll();
        System.arraycopy(head, 0, message, 0, head.length);
        return true;
    }

    /** The device goes away: the engine calls the registered fatal-error callback, as it would. */
    void unplug() throws ReflectiveOperationException {
        Object player;
        String[] names;
        synchronized (this) {
            mDevice = false;
            player = mCallbackPlayer;
            names = mCallbackNames;
        }
        if (null == names) {
            return;
        }
        Class<?> jniClass = Class.forName(names[0].replace('/', '.'), true, StandInUsb.class.getClassLoader());
        Object instance = jniClass.getMethod(names[1]).invoke(null);
        for (Method method : jniClass.getMethods()) {
            if (method.getName().equals(names[2]) && method.getParameterCount() == 1) {
                method.invoke(instance, player);
                return;
            }
        }
        throw new NoSuchMethodException(names[2]);
    }
}
