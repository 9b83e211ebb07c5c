/*
 * A ViewModel that takes announcement callbacks with empty bodies and, when it is cleared,
 * unregisters itself from the shared AnnouncementHelper.
 */
package com.peldalio.fuelbook.viewmodel

import androidx.lifecycle.ViewModel

import com.peldalio.fuelbook.data.AnnouncementHelper
import com.peldalio.fuelbookshared.model.TMAnnouncement

class ServiceActivityViewModel: ViewModel(),
    AnnouncementHelper.OnAnnouncementRetrievedListener {
    override fun onCleared() {
        AnnouncementHelper.getInstance()?.removeOnAnnouncementRetrievedListener(this)
        super.onCleared()
    }

    override fun onAnnouncementRetrieved(announcement: TMAnnouncement) {

    }

    override fun onClearAd() {

    }
}
