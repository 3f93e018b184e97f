package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.common.util.GlobalConstants

/**
 * The conversation screen of the Genband brand (EScreenList.CONVERSATION with ESetting.FeatureGenband on): the
 * Genband presenter's rules, told which directory entry the conversation was opened from (none: -1).
 */
class GenbandConvScreen : ConvScreen<GenbandConvPresenter>() {

    override fun onStart(savedState: Bundle?) {
        savedState?.let { presenter.setDirectoryIndex(it.getInt(GlobalConstants.DIRECTORY_LIST_INDEX, -1)) }
        super.onStart(savedState)
    }

    override fun onNewConfig(config: Bundle?) {
        config?.let { presenter.setDirectoryIndex(it.getInt(GlobalConstants.DIRECTORY_LIST_INDEX, -1)) }
        super.onNewConfig(config)
    }

    override fun getPresenterClass(): Class<GenbandConvPresenter> {
        return GenbandConvPresenter::class.java
    }
}
