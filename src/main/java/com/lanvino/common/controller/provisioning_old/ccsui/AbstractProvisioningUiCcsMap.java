/*
 * Abstract holder that maps provisioning names to GUI elements and keeps per-profile element
 * visibilities; subclasses fill both maps in initMap during construction.
 */
package com.lanvino.common.controller.provisioning_old.ccsui;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractProvisioningUiCcsMap {
    
    protected Map<String, EGuiElement> mProvUiMap;
    
    protected Map <String, Map<EGuiElement, EGuiVisibility> > mUserProfileVisibilities;
    
    public AbstractProvisioningUiCcsMap()
    {
        mProvUiMap = new HashMap<String, EGuiElement>();
        mUserProfileVisibilities = new HashMap<String, Map<EGuiElement, EGuiVisibility> >();
        // initMap runs inside the base constructor, before subclass field initializers, so
        // subclass fields are not yet set while it fills the maps.
        initMap();
    }
    
    public EGuiElement get(String aProvisiongName)
    {
        // Returns null when the name has no entry.
        return mProvUiMap.get(aProvisiongName);
    }
    
    public Map<String, EGuiElement> getMap()
    {
        return mProvUiMap;
    }
    
    public Map <String, Map<EGuiElement, EGuiVisibility> > getUserProfileVisibilities()
    {
        return mUserProfileVisibilities;
    }
    
    protected abstract void initMap();
}
