/*
 * Holds one settings row. The key and title are fixed, while the online-visibility and
 * notification flags are copied from a CustomerModel. The language is the display name of the
 * device's default locale. The adapter reads the key to decide which of these values to show.
 */
package com.elrato.messenger.settings.item;

import com.elrato.messenger.model.CustomerModel;
import com.elrato.messenger.utils.CommonUtils;

import java.util.Locale;

public class SettingItem {

    public String key;
    public String title;
    public boolean visibility;
    public boolean notification;
    public String language;

    public SettingItem(String key, String title, CustomerModel customerModel) {
        this.key = key;
        this.title = title;
        loadFromModel(customerModel);
    }

    public String getKey() {
        return key;
    }

    /**
     * Can be called again to refresh the flags from an updated model. The language ignores the
     * model and is read from Locale.getDefault on every call, so it follows the current device
     * locale.
     */
    public void loadFromModel(CustomerModel customerModel) {
        this.visibility = customerModel.isVisibility();
        this.notification = customerModel.isNotification();
        this.language = CommonUtils.capitalizeWords(Locale.getDefault().getDisplayLanguage());
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public boolean isNotification() {
        return notification;
    }

    public String getLanguage() {
        return language;
    }
}
