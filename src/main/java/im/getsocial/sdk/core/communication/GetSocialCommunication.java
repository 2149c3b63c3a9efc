package im.getsocial.sdk.core.communication;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Facilitates communication with the GetSocial servers, appropriately handling replies.
 * <p/>
 * <p/>
 * A request can be retried once.
 * Retry only occurs if the server response code is outside 200-399, or the API server returns an error with an
 * errorCode which is in the range 1XXX, 5XXX, or 8XXX.
 * <p/>
 * Retry counter is reset on every {@link Communication#communicate(im.getsocial.sdk.core.observers.CommunicationObserver)} call.
 */
public class GetSocialCommunication extends Communication {
    private String uri;
    /**
     * Captured once when the class loads and shared by all instances.
     */
    private static Session session = Session.getInstance();
    private static final int MAXIMUM_RETRIES = 1;
    private Operation operation;
    private int currentRetries = 0;
    private int apiResponseCode;
    private int errorCode;
    private String errorMessage;
    private boolean useUriPrefix = true;
    private Session.Entity.Type[] sessionRequirements;

    public enum Operation {
        CREATE, READ, UPDATE, DELETE
    }

    /**
     * Default constructor, no URI set.
     * <p/>
     * <p/>
     * Be careful with this constructor as if the URI is not passed as parameter and {@link #buildUri()} is not
     * overridden, then every {@link #getUri()} call will result in a {@link RuntimeException}.
     */
    public GetSocialCommunication() {
        this(null);
    }

    public GetSocialCommunication(final String uri) {
        this.uri = uri;

        setHeader("CLIENT", "Android " + GetSocial.VERSION);
        // Sent as "user|device", both language codes joined by a bar.
        setHeader("LANGUAGES", Localisation.getUserLanguageCode() + "|" + Localisation.getDeviceLanguageCode());

        setOperation(Operation.READ);
    }

    /**
     * Builds the URI for this request; subclasses constructed without a URI must override this.
     */
    protected String buildUri() {
        throw new RuntimeException("GetSocialCommunication instanced without a URI and without implementing buildUri()");
    }

    @Override
    public void communicate(final CommunicationObserver observer) {
        // Only this override resets the counter. The retry calls go straight to super.communicate,
        // so at most one retry follows, two attempts in all.
        currentRetries = 0;

        if (sessionRequirements != null) {
            List<Session.Entity.Type> missingRequirements = new ArrayList<Session.Entity.Type>();

            for (Session.Entity.Type type : sessionRequirements) {
                if (type == Session.Entity.Type.USER) {
                    if (!session.isUserInSession()) {
                        missingRequirements.add(type);
                    }
                } else if (type == Session.Entity.Type.APP) {
                    if (!session.isAppInSession()) {
                        missingRequirements.add(type);
                    }
                }
            }

            if (missingRequirements.size() > 0) {
                // The hook runs before the recheck below, so a subclass can set up the missing
                // session there. If anything is still missing, the request fails without being
                // sent.
                onMissingSessionRequirements(missingRequirements);
            }

            for (Session.Entity.Type type : sessionRequirements) {
                if (type == Session.Entity.Type.USER && !session.isUserInSession()
                        || type == Session.Entity.Type.APP && !session.isAppInSession()) {
                    observer.callOnFailure(GetSocialCommunication.this);
                    return;
                }
            }
        }

        super.communicate(new CommunicationObserver(false) {
            @Override
            protected void onComplete(final Communication communication) {
                // Integer division gives 1 only for 200-399; for example 404 / 200 = 2 and 199 /
                // 200 = 0.
                if (responseCode / 200 != 1) /* outside 200-399 */ {
                    Log.w(tag, "GetSocial API server response code was not OK, retrying");

                    if (currentRetries < MAXIMUM_RETRIES) {
                        currentRetries++;
                        // Passing this same wrapper means the retried response goes through these
                        // checks again.
                        GetSocialCommunication.super.communicate(this);
                    } else {
                        observer.callOnFailure(GetSocialCommunication.this);
                    }
                } else /* REST call succeeded */ {
                    try {
                        JsonObject responseFromServer = getResponseBodyAsJSONObject();
                        Log.v(tag, responseFromServer.toString());

                        // A body without "responseCode" makes get() return null, and the resulting
                        // NullPointerException fails the request below.
                        apiResponseCode = responseFromServer.get("responseCode").getAsInt();

                        if (responseFromServer.has("uri")) {
                            String serverUri = responseFromServer.get("uri").getAsString();
                            // For example "/users/me/" becomes "users/me". The new URI is used by
                            // every later getUrl(), including a retry.
                            serverUri = serverUri.replaceAll("/$|^/", ""); // Strip leading and trailing slashes

                            // uri is not null here, because getUrl() already called getUri()
                            // before the request was sent.
                            if (!uri.equals(serverUri)) {
                                uri = serverUri;
                            }
                        }
                    } catch (NullPointerException e) {
                        callOnFailure(GetSocialCommunication.this);
                        return;
                    } catch (ParsingException e) {
                        e.printStackTrace();
                        callOnFailure(GetSocialCommunication.this);
                        return;
                    }

                    if (apiResponseCode / 200 != 1) /* outside 200-399 */ {
                        try {
                            errorCode = getResponseBodyAsJSONObject().getAsJsonObject("data").get("errorCode").getAsInt();
                            errorMessage = getResponseBodyAsJSONObject().getAsJsonObject("data").get("errorMsg").getAsString();
                        } catch (ParsingException | NullPointerException e) {
                            e.printStackTrace();
                            observer.callOnFailure(GetSocialCommunication.this);
                            return;
                        }

                        // If the error has the XYZW format, and the first number is 1, 5, or 8, retry
                        if (errorCode / 1000 == 1 || errorCode / 1000 == 5 || errorCode / 1000 == 8) {
                            if (currentRetries < MAXIMUM_RETRIES) {
                                currentRetries++;
                                GetSocialCommunication.super.communicate(this);
                            } else {
                                observer.callOnFailure(GetSocialCommunication.this);
                            }
                        } else {
                            observer.callOnFailure(GetSocialCommunication.this);
                        }
                    } else {
                        observer.callOnComplete(GetSocialCommunication.this);
                    }
                }
            }

            @Override
            protected void onFailure(final Communication communication) {
                observer.callOnFailure(GetSocialCommunication.this);
            }
        });
    }

    public int getApiResponseCode() {
        return apiResponseCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Lower-cased with Locale.ENGLISH so the header value does not depend on the device locale,
     * for example "update".
     */
    public String getOperation() {
        return operation.toString().toLowerCase(Locale.ENGLISH);
    }

    public Session.Entity.Type[] getSessionRequirements() {
        return sessionRequirements;
    }

    public final String getUri() {
        // buildUri() is called at most once; its result is kept unless the server sends a
        // different "uri".
        if (uri == null) {
            uri = buildUri();
        }

        return uri;
    }

    @Override
    public String getUrl() {
        // Without the prefix the result is relative, such as "/users". run() accepts that only for
        // WAMP requests, because new URL rejects a relative address.
        return isUseUriPrefix() // If using URI prefix
                ? (isWAMPRequest() // If it is a WAMP request
                ? (GetSocial.WAMP_ENDPOINT + getUri()) // return the WAMP endpoint + the URI
                : (GetSocial.API + getUri())) // return the API endpoint + the URI
                : "/" + getUri(); // else return the current URI prefixed with /
    }

    public boolean isUseUriPrefix() {
        return useUriPrefix;
    }

    protected void onMissingSessionRequirements(final List<Session.Entity.Type> missingRequirement) {
    }

    public void setOperation(final Operation operation) {
        this.operation = operation;

        // Only READ maps to GET, so only READ requests can be served from cache; the other
        // operations are sent as POST.
        setMethod(operation == Operation.READ ? Method.GET : Method.POST);

        setHeader("Operation", operation.toString().toLowerCase(Locale.ENGLISH));
    }

    public void setSessionRequirements(final Session.Entity.Type[] sessionRequirements) {
        this.sessionRequirements = sessionRequirements;
    }

    public void setUseUriPrefix(final boolean useUriPrefix) {
        this.useUriPrefix = useUriPrefix;
    }

    @Override
    protected boolean shouldCache() {
        // Requires HTTP 200 and an API code of 200-299; for example 201 / 100 = 2 caches, but 304
        // / 100 = 3 does not.
        return super.shouldCache() && (apiResponseCode / 100 == 2);
    }
}
