/*
 * Turns JSON into ordered lists of Resource subclasses, keeping one live instance per URI in a
 * static weak-reference registry. The same URI therefore maps to the same object across factories,
 * and each new payload updates it in place. The JSON constructor accepts a single object or an
 * object whose "data" is an array. The remaining methods are list operations on myResources.
 */
package im.getsocial.sdk.core.resource;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResourceFactory<X extends Resource> implements Iterable<X> {

  private static final String TAG = ResourceFactory.class.getSimpleName();
  /**
   * Registry shared by every factory and type, keyed by uri; an entry whose referent was collected
   * is replaced by the next instance created for that uri.
   */
  private static Map<String, WeakReference<Resource>> resources = new HashMap<String, WeakReference<Resource>>();
  private List<X> myResources = new ArrayList<X>();
  private Class<X> type;

  public ResourceFactory(Class<X> type) {
    this.type = type;
  }

  public ResourceFactory(Class<X> type, JsonObject json) throws ParsingException {
    this.type = type;

    // Only an array under "data" is treated as several items; anything else, including null, is
    // handled as one resource.
    JsonArray items = null;
    try {
      if (json != null) {
        if (json.get("data") != null) {
          if (json.get("data").isJsonArray()) {
            items = json.getAsJsonArray("data");
          }
        }
      }

      if (items == null) {
        instance(json);
      } else {
        for (int i = 0, size = items.size(); i < size; i++) {
          // json is reassigned so the error logging below shows the item that failed.
          json = items.get(i).getAsJsonObject();
          instance(json);
        }
      }
    } catch (Exception e) {
      // A ParsingException is rethrown unchanged; any other exception is logged and wrapped in
      // one.
      if (e instanceof ParsingException) {
        throw (ParsingException) e;
      }

      // The logging is guarded because a missing "uri" would make json.get("uri").getAsString()
      // throw.
      try {
        Log.e(TAG, "ResourceFactory encountered an exception during instancing for the following data", new Object[0]);
        if (json != null) {
          Log.e(TAG, json.get("uri").getAsString(), new Object[0]);
          Log.e(TAG, json.toString(), new Object[0]);
        }

        Log.e(TAG, e, e.getMessage(), new Object[0]);
      } catch (Exception e2) {
        Log.e(TAG, e2);
      }

      throw new ParsingException(e);
    }
  }

  /**
   * Returns the class of the live instance for a uri, or null if none was created or it has been
   * collected.
   */
  public static Class<? extends Resource> getType(String uri) {
    WeakReference<Resource> resourceReference = resources.get(uri);

    if (resourceReference != null) {
      Resource resource = resourceReference.get();

      if (resource != null) {
        return resource.getClass();
      }
    }

    return null;
  }

  /**
   * A null json adds a null entry; otherwise "uri" is required and an existing live instance is
   * reused before a new one is created.
   */
  private X instance(JsonObject json) throws ParsingException {
    Resource resource = null;

    if (json == null) {
      myResources.add(null);
    } else {
      String uri = json.get("uri").getAsString();

      WeakReference<Resource> resourceReference = resources.get(uri);
      if (resourceReference != null) {
        resource = resourceReference.get();
      }

      if (resource == null) {
        try {
          // Create a new instance
          resource = type.newInstance();
          resources.put(uri, new WeakReference<Resource>(resource));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      // Update the resource
      resource.update(json);

      myResources.add((X) resource);
    }

    return (X) resource;
  }

  public void add(JsonObject json) throws ParsingException {
    instance(json);
  }

  public boolean add(X resource) {
    return myResources.add(resource);
  }

  /**
   * Shares the other factory's element references; no resources are copied.
   */
  public boolean addAll(int location, ResourceFactory<? extends X> collection) {
    return myResources.addAll(location, collection.myResources);
  }

  public boolean append(ResourceFactory<? extends X> resources) {
    return myResources.addAll(resources.myResources);
  }

  public void clear() {
    myResources.clear();
  }

  /**
   * Creates a copy of the internal array list.
   */
  public List<X> copy() {
    return new ArrayList<X>(myResources);
  }

  public X get(int i) {
    // An index past the end returns null instead of throwing; a negative index still throws from
    // ArrayList.
    if (i > (myResources.size() - 1)) {
      return null;
    }

    return myResources.get(i);
  }

  public boolean has(X instance) {
    return myResources.indexOf(instance) != -1;
  }

  public Iterator<X> iterator() {
    return myResources.iterator();
  }

  public boolean prepend(ResourceFactory<? extends X> resources) {
    return myResources.addAll(0, resources.myResources);
  }

  public boolean remove(X instance) {
    return myResources.remove(instance);
  }

  public boolean removeAll(Collection<? extends X> instances) {
    return myResources.removeAll(instances);
  }

  public void reverse() {
    Collections.reverse(myResources);
  }

  public int size() {
    return myResources.size();
  }
}
