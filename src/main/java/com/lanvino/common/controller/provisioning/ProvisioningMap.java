/*
 * Maps provisioning element names to internal setting keys: ESetting, EAccountSetting or
 * EGuiElement objects, or a marker for names that are known but unsupported. The subclass fills
 * mProvMap in initMap, which the constructor calls before adding the GUI visibility entries, so a
 * GUI entry overrides an initMap entry with the same name. The typed getters return null for
 * unknown names, for unsupported ones and for entries of another kind.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Map between received provisioning and internal settings.
 */
public abstract class ProvisioningMap {

    protected static final String LOG_TAG = "ProvisioningMap";
    // Singleton objects represents unimplemented settings
    protected static final Object NotImplemented = new Object();
    /**
     * Stores the NotImplemented marker for known but unsupported names. get compares the marker by
     * identity, so those names return null silently, while names absent from the map are logged as
     * unknown.
     */
    protected Map<String, Object> mProvMap = new HashMap<String, Object>();

    protected abstract void initMap();

    /**
     * initMap runs inside this constructor, before any subclass field initializers have been
     * assigned.
     */
    public ProvisioningMap(Map<String, EGuiElement> aGuiVisibilities) {
        initMap();
        // Add GUI elements (restrictions / visibilities) to map
        for (Map.Entry<String, EGuiElement> e : aGuiVisibilities.entrySet()) {
            // A null GUI element is stored as the marker, so lookups of that name stay silent
            // instead of being logged as unknown.
            mProvMap.put(e.getKey(), (e.getValue() == null ? NotImplemented : e.getValue()));
        }
    }

    /**
     * Both the unknown case and the unsupported case return null; only the unknown case logs a
     * warning.
     */
    public Object get(String aContact) {
        Object obj = mProvMap.get(aContact);
        if (obj == null) {
            Log.w(LOG_TAG, "Unknown provisioning element: " + aContact);
            return null;
        } else if (obj == NotImplemented) {
            return null;
        }
        return obj;
    }

    /**
     * A name mapped to another kind returns null with a log line: debug level here, error level in
     * the account and GUI getters. An unknown name is logged only once, by get.
     */
    public ESetting getSetting(String aContact) {
        Object obj = get(aContact);
        if (obj instanceof ESetting) {
            return (ESetting) get(aContact);
        } else if (obj != null) {
            Log.d(LOG_TAG, "Element can't be mapped to ESetting: " + aContact);
        }
        return null;
    }

    public EAccountSetting getAccSetting(String aContact) {
        Object obj = get(aContact);
        if (obj instanceof EAccountSetting) {
            return (EAccountSetting) get(aContact);
        } else if (obj != null) {
            Log.e(LOG_TAG, "Element can't be mapped to EAccountSetting: " + aContact);
        }
        return null;
    }

    public EGuiElement getGuiElement(String aContact) {
        Object obj = get(aContact);
        if (obj instanceof EGuiElement) {
            return (EGuiElement) get(aContact);
        } else if (obj != null) {
            Log.e(LOG_TAG, "Element can't be mapped to EGuiElement: " + aContact);
        }
        return null;
    }

}
