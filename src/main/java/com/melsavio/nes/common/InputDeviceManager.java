/*
 * Holds one process-wide listener on the system input manager and turns each device add, removal
 * or change into a local broadcast. Nothing is cached: each getDeviceCount or getDeviceName call
 * rescans all device ids and keeps those reporting a gamepad or joystick source.
 */
package com.melsavio.nes.common;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.InputDevice;

import com.blankj.utilcode.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the connected game controllers and broadcasts ACTION_INPUT_DEVICE_CHANGED locally when
 * input devices come or go.
 */
public class InputDeviceManager implements InputManager.InputDeviceListener {
    public static final String ACTION_INPUT_DEVICE_CHANGED = "ACTION_INPUT_DEVICE_CHANGED";

    private static InputDeviceManager instance;

    private InputManager inputManager;

    private InputDeviceManager() {
        inputManager = (InputManager) Utils.getApp().getSystemService(Context.INPUT_SERVICE);
        // The handler puts callbacks on the main thread, whichever thread first calls getInstance;
        // this class has no unregister call, so the listener stays attached for the life of the
        // instance.
        inputManager.registerInputDeviceListener(this, new Handler(Looper.getMainLooper()));
    }

    public static synchronized InputDeviceManager getInstance() {
        if (instance == null) {
            instance = new InputDeviceManager();
        }
        return instance;
    }

    private List<InputDevice> getControllers() {
        List<InputDevice> controllers = new ArrayList<>();
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(id);
            // getInputDevice can return null for an id that went away after getInputDeviceIds
            // returned it, so such ids are skipped; a plain keyboard has neither source and is
            // left out.
            if (device != null && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                    || device.supportsSource(InputDevice.SOURCE_JOYSTICK))) {
                controllers.add(device);
            }
        }
        return controllers;
    }

    public int getDeviceCount() {
        return getControllers().size();
    }

    public String getDeviceName() {
        List<InputDevice> controllers = getControllers();
        // Null when no controller is connected; otherwise the first match, in the order that
        // getInputDeviceIds returned the ids.
        return controllers.isEmpty() ? null : controllers.get(0).getName();
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        notifyChanged();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        notifyChanged();
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        notifyChanged();
    }

    /**
     * The broadcast carries no device id, so receivers must query the count and name again.
     */
    private void notifyChanged() {
        LocalBroadcastManager.getInstance(Utils.getApp()).sendBroadcast(new Intent(ACTION_INPUT_DEVICE_CHANGED));
    }
}
