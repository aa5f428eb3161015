/*
 * Uploads locally stored patient consents as one sync step. isFinished runs the whole step: it
 * loads pending consent bodies from the clinical record store, sends one request per consent
 * through ServiceClient with this object as both request and callback, then polls until onSuccess
 * or onRetryError has run once per consent. Both callbacks use completedCount as an index into
 * consents, so the nth callback is applied to the nth consent in the list. setCommandSettings has
 * to be called before isFinished for its limit to apply; otherwise -1 is used.
 */
package com.beltalia.emismobile.syncmanager.handlers;

import com.android.volley.VolleyError;
import com.beltalia.emismobile.entities.ConsentPostBody;
import com.beltalia.emismobile.entities.HttpMethod;
import com.beltalia.emismobile.entities.ResponseType;
import com.beltalia.emismobile.entities.ServiceContext;
import com.beltalia.emismobile.framework.application.EMISMobileApplication;
import com.beltalia.emismobile.framework.commandcentre.CommandListener;
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings;
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback;
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient;
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest;
import com.beltalia.emismobile.framework.util.AnalyticsHelper;
import com.beltalia.emismobile.syncmanager.SyncResources;
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore;
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider;
import com.beltalia.emismobile.syncmanager.entities.HandlerType;
import com.beltalia.emismobile.syncmanager.entities.SyncTask;

import java.util.ArrayList;

final class PostConsentSync extends BaseSyncHandler implements RequestCallback, ServiceRequest<ConsentPostBody>, SyncHandler {

    /**
     * Starts true and is only ever cleared, by a failed request or an exception; isFinished
     * returns it.
     */
    private boolean succeeded = true;
    private CommandSettings request;
    /**
     * Volatile so the polling loop in isFinished sees increments made by the callbacks.
     */
    private volatile int completedCount;
    private SyncTask config;
    private ArrayList<ConsentPostBody> consents;
    /**
     * The consent the next send carries; getBody returns it.
     */
    private ConsentPostBody currentConsent;
    private ClinicalRecordStore consentStore;

    public PostConsentSync(SyncTask config) {
        this.config = config;
    }

    @Override
    public final boolean isFinished() {
        int limit;
        // Reset each run, since the wait loop and both callbacks count from zero.
        completedCount = 0;
        // Missing request settings or a timeoutSeconds (patient id) of 0 are both passed on as -1.
        limit = request != null && request.getTimeoutSeconds() != 0 ? request.getTimeoutSeconds() : -1;
        this.start(config);
        getCommandState().setDescription(HandlerType.PostConsentHandler.getHandlerMessage());
        consentStore = SyncDataAccessProvider.createClinicalRecordStore();
        consents = consentStore.getConsentPostBodies(limit);
        int count = consents.size();
        // With no pending consents nothing is sent and the step finishes with the current
        // succeeded value.
        if (count > 0) {
            ServiceClient serviceClient = ServiceClient.Companion.getInstance(ServiceContext.EmisWeb);

            try {
                for(int i=0; i<consents.size(); i++)
                {
                    currentConsent = consents.get(i);
                    // currentConsent is set just before each send, which takes this object as both
                    // request and callback.
                    serviceClient.send(this, this);
                }
                // Wait until every request has reported success or failure
                while(completedCount != count)
                {
                    // Polls every 100 ms; the loop ends only when completedCount equals count
                    // exactly.
                    Thread.sleep(100);
                }
            }
            catch (Exception e) {
                succeeded = false;
                AnalyticsHelper.Companion.logException(e);
                getCommandState().setEndpoint(config.getSyncFailureMessage());
                getCommandState().setError(getCommandState().new ErrorDetails(null));
            }
        }
        this.finish(succeeded, config);
        return succeeded;
    }

    @Override
    public final void setCommandSettings(CommandSettings request) {
        this.request = request;
    }

    @Override
    public final void setListener(CommandListener listener) {
        setCommandListener(listener);
    }

    @Override
    public final <T> void onSuccess(T response) {
        // The consent at index completedCount has its slot marked uploaded and its local patient
        // consent deleted, then the index moves on.
        consentStore.markSlotDataUploaded(consents.get(completedCount).getConsentCapture().getPatientId(), consents.get(completedCount).getConsentCapture().getSlotId());
        consentStore.deletePatientConsent(consents.get(completedCount).getPatientConsentId(), false);
        completedCount++;
    }

    @Override
    public final void onRetryError(VolleyError error) {
        EMISMobileApplication.Companion companion = EMISMobileApplication.Companion;
        reportError("Sync", "PostConsentSync", EMISMobileApplication.getInstance().getString(SyncResources.SyncMessages.syncErrorPrefix) + error.getMessage(), error);
        getCommandState().setEndpoint(config.getSyncFailureMessage());
        // A 400 response whose extracted message contains the upgrade text sets that text as the
        // command source and clears the error; any other failure records ErrorDetails for the
        // VolleyError.
        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 400) {
            String str = extractErrorMessage(error);
            if(str.contains("Please upgrade app to latest version"))
            {
                getCommandState().setSource(str);
                getCommandState().setError(null);
            }
            else{
                getCommandState().setError(getCommandState().new ErrorDetails(error));
            }
        }
        else{
            getCommandState().setError(getCommandState().new ErrorDetails(error));
        }
        ConsentPostBody entity = consents.get(completedCount);
        // The failed consent keeps its local record with sync status "1", and its appointment slot
        // is marked as failed.
        consentStore.updateConsentSyncStatus(entity.getPatientConsentId(), "1", false);
        SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(entity.getConsentCapture().getSlotId());
        succeeded = false;
        completedCount++;
    }

    @Override
    public final String getUrl() {
        return config.getUrl();
    }

    @Override
    public final HttpMethod getMethod() {
        return config.getHttpMethod();
    }

    @Override
    public final ResponseType getResponseType() {
        return config.getResponseType();
    }

    @Override
    public final int getTimeout() {
        EMISMobileApplication.Companion companion = EMISMobileApplication.Companion;
        // The timeout comes from an integer app resource, not from the task config.
        return EMISMobileApplication.getInstance().getResources().getInteger(SyncResources.SyncIntegers.syncTimeout) ;
    }

    @Override
    public final int getRetryLimit() {
        return config.getRetryCount();
    }

    @Override
    public final void onRetryAttempt(int count) {
        AnalyticsHelper.Companion.trackSyncContentSelected("Sync", "PostConsentSync", EMISMobileApplication.getInstance().getString(SyncResources.SyncMessages.retryAttemptPrefix) + " " + count);
    }

    @Override
    public final boolean isCacheable() {
        return false;
    }

    @Override
    public final ConsentPostBody getBody() {
        return currentConsent;
    }

}
