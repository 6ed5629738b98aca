/*
 * One callback that hands over the full customer model of the tapped contact row.
 */
package com.elrato.messenger.interfaces;

import com.elrato.messenger.model.CustomerModel;

/**
 * Told when a contact row is tapped.
 */
public interface ContactSelectionListener {

    void onContactSelected(CustomerModel customer);
}
