package com.milalia.eptt.android.service;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the CoreService instance through setCoreService.
 */
public interface CoreServiceAware {
    void setCoreService(CoreService coreService);

    /**
     * Intent for composing a message.
     * @param extras extras, if any.
     */
    Intent getComposeMessageIntent(Bundle extras);
}
