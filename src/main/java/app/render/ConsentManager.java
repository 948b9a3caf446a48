/*
 * Sets the isPersonalized flag for ads consent. loadConsent first uses a value stored in settings.
 * Without one, it takes the consent library's EEA-or-unknown check as an interim value, then asks
 * the library for the current consent status and stores the answer once it is known.
 */
package app.render;

import android.util.Log;

public class ConsentManager {

    public boolean isPersonalized = true;
    /**
     * Passed unchanged to the consent status request.
     */
    String[] publisherIds;

    ConsentManager(String[] ids){
        publisherIds = ids;
    }
    void loadConsent(final GameActivity ctx) {

        //чтение сохранённого согласия
        Boolean storedIsPersonalized = SettingsStore.readBooleanOrNull("isPersonalized", ctx);

        if (storedIsPersonalized != null) {
            isPersonalized = storedIsPersonalized;
            Log.e("GDPR", "restored. isPersonalized= " + isPersonalized);
        } else {
            isPersonalized = com.google.ads.consent.ConsentInformation.getInstance(App.getMainActivity()).isRequestLocationInEeaOrUnknown();
            Log.e("GDPR", "set from isRequestLocationInEeaOrUnknown. isPersonalized= " + isPersonalized);
            //Нужно показывать форму согласия?
            com.google.ads.consent.ConsentInformation consentInformation = com.google.ads.consent.ConsentInformation.getInstance(ctx);
            // The request is asynchronous, so isPersonalized can change after loadConsent returns,
            // and a caller reading it right away gets the interim value.
            consentInformation.requestConsentInfoUpdate(publisherIds, new com.google.ads.consent.ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(com.google.ads.consent.ConsentStatus consentStatus) {

                    // An UNKNOWN status is not saved, so the next loadConsent with no stored value
                    // asks again.
                    if (consentStatus == com.google.ads.consent.ConsentStatus.UNKNOWN) {
                        isPersonalized = com.google.ads.consent.ConsentInformation.getInstance(App.getMainActivity()).isRequestLocationInEeaOrUnknown();
                        return;
                    }
                    isPersonalized = consentStatus == com.google.ads.consent.ConsentStatus.PERSONALIZED;
                    SettingsStore.writeBoolean("isPersonalized",App.getMainActivity(),isPersonalized);
                    Log.e("GDPR", "onConsentInfoUpdated. isPersonalized= " + isPersonalized);
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {

                    // On failure, the value set before the request stays and nothing is stored.
                    Log.e("GDPR", "onFailedToUpdateConsentInfo. isPersonalized= " + isPersonalized);
                    // User's consent status failed to update.
                }
            });
        }
    }
}
