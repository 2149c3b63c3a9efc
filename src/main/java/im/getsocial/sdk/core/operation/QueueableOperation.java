/*
 * Operations that can be stored in the shared Queue and restored later through
 * serialize/deserialize, identified by a type code. Queueing adds the operation to the queue and
 * then tells the observer.
 */
package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.observers.QueueableOperationObserver;
import im.getsocial.sdk.core.resource.ParsingException;

public abstract class QueueableOperation extends OperationBase {
    /**
     * Type codes returned by getOperationType; each subclass's code must stay distinct so queued
     * operations can be told apart.
     */
    public static final int AWARD_ACHIEVEMENT = 2;
    public static final int PUSH_NOTIFICATIONS = 7;
    public static final int SAVE = 4;
    public static final int SUBMIT_SCORE = 3;
    public static final int UPLOAD_AVATAR = 6;
    public static final int TRACK_INVITES_SENT = 8;
    public static final int TRACK_INVITES_RECEIVED = 9;
    public static final int TRACK_INSTALL = 10;
    public static final int TRACK_EVENT = 11;
    public static final int REFERRAL_DATA_URL_UPDATE = 12;

    /**
     * transient, so the observer is not carried along when the operation is serialized.
     */
    protected transient QueueableOperationObserver observer;

    @Override
    protected QueueableOperationObserver getObserver() {
        return observer;
    }

    public abstract int getOperationType();

    /**
     * With no Queue instance nothing is queued and the observer is not notified.
     */
    protected void queue() {
        Queue queue = Queue.getInstance();
        if (queue != null) {
            queue.queue(this);
            if (observer != null) {
                observer.callOnQueue(this);
            }
        }
    }

    public abstract String serialize();

    public abstract void deserialize(String arg) throws ParsingException;

    /**
     * The cast throws ClassCastException if the observer is not a QueueableOperationObserver; null
     * passes through.
     */
    public void setObserver(OperationObserver observer) {
        this.observer = (QueueableOperationObserver)observer;
    }
}
