/*
 * Base class for server-backed entities that keep their URI, parse the "data" object of their JSON
 * and notify weakly held observers when that content changes. update() hashes the data with SHA-1
 * and skips parsing when the hash is unchanged. All observer-list access is synchronized.
 */
package im.getsocial.sdk.core.resource;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.observers.ResourceChangedObserver;
import im.getsocial.sdk.core.util.GsonHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Resource {

  /**
   * Weak references mean registering does not keep an observer alive; cleared entries are pruned
   * during notification.
   */
  private List<WeakReference<ResourceChangedObserver>> observers = new ArrayList();
  private String uri;
  private String hash;

  public synchronized void addResourceChangedObserver(ResourceChangedObserver observer) {
    observers.add(new WeakReference<ResourceChangedObserver>(observer));
  }

  protected synchronized void callOnResourceChanged() {
    // On removing a cleared entry, i and size step back so the next entry is not skipped. Example:
    // size 3 with entry 1 cleared removes it, i returns to 1 and size becomes 2.
    for (int i = 0, size = observers.size(); i < size; i++) {
      ResourceChangedObserver observer = observers.get(i).get();

      if (observer != null) {
        observer.callOnResourceChanged();
      } else {
        observers.remove(i);
        i--;
        size--;
      }
    }
  }

  public String getUri() {
    return uri;
  }

  protected abstract void parse(JsonObject data) throws ParsingException;

  public synchronized void removeResourceChangedObserver(ResourceChangedObserver observer) {
    for (Iterator<WeakReference<ResourceChangedObserver>> i = observers.iterator(); i.hasNext(); ) {
      WeakReference<ResourceChangedObserver> listener = i.next();

      // Matches by identity, not equals().
      if (listener.get() != null && listener.get() == observer) {
        i.remove();
      }
    }
  }

  /**
   * Package-private; called from ResourceFactory.instance. A missing uri becomes "".
   */
  synchronized void update(JsonObject resource) throws ParsingException {
    this.uri = GsonHelper.asString(resource.get("uri"), "");
    JsonObject data = GsonHelper.asJsonObject(resource.get("data"), null);

    if (data != null) {
      String newHash = Utilities.sha1(data.toString());

      // The first update always parses; later ones parse and notify only when the data hash
      // changes.
      if (hash == null || !hash.equalsIgnoreCase(newHash)) {
        parse(data);
        hash = newHash;
        callOnResourceChanged();
      }
    } else {
      // Without data the hash is reset so the next non-null data is parsed again; parse receives
      // null and no observer is notified.
      hash = null;
      parse(null);
    }
  }
}
