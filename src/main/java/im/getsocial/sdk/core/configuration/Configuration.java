/*
 * Stores UI styling values under dotted keys such as "element.suffix" and hands them back through
 * typed getters, converting sizes to pixels for the current screen. Writes are collected by set
 * between beginTransaction and endTransaction. endTransaction loads the bundled defaults on first
 * commit, binds a base design to each dimension, text style and inset, then copies the pending
 * values into storage. Reads go through get, which loads the defaults when nothing is stored yet.
 * Decoded bitmaps are kept in an LRU cache. The static Scaler reads screen state that
 * adjustToActivity records, so that call must come before any scaling.
 */
package im.getsocial.sdk.core.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetExternalResource;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.UiUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Configuration {

  /**
   * Reserved keys kept in the same map as element keys; they contain no dot, so getElementSuffix
   * returns "" for them and no is* classifier matches them.
   */
  private static final String BASE_DESIGN = "base-design";
  private static final String ASSETS_BASE_PATH = "assets-base-path";
  private static final String NOTIFICATION_ICON_ID = "notification-icon-id";

  /**
   * Kept outside the value maps, so neither transactions nor clear reset it.
   */
  private boolean inputTextSuggestionsEnabled = true;
  /**
   * Committed values; null means nothing is loaded yet, which get treats as a cue to load defaults
   * and isInitialized reports as false.
   */
  private Map<String, Object> storage = null;
  /**
   * Pending values of the open transaction; it is non-null only between beginTransaction and
   * endTransaction, and set refuses to write when it is null.
   */
  private Map<String, Object> transactionStorage = null;
  /**
   * Keyed by configuration key only, with entry sizes counted in kilobytes to match the budget
   * from initCache.
   */
  private LruCache<String, Bitmap> memoryCache;

  public Configuration() {
    initCache();
  }

  /**
   * Reads default.json with no assets base path. If the file is absent nothing happens; if it
   * exists but does not parse to a JSON object, loading fails with a RuntimeException.
   */
  private void applyDefaultConfiguration() {
    InputStream defaultConfiguration = Utilities.getFileInputStream("default.json", null);
    if (defaultConfiguration != null) {
      JsonObject configurationJson = GsonHelper.parseInputStreamToJsonObject(defaultConfiguration);
      if (configurationJson != null) {
        JsonConfigurationParser.parse(configurationJson);
      } else {
        throw new RuntimeException("Failed to load default GetSocial UI configuration");
      }
    }
  }

  /**
   * Drops both maps, which also discards any open transaction, and evicts every cached bitmap so
   * images are decoded again under the new values.
   */
  private void clearConfiguration() {
    storage = null;
    transactionStorage = null;
    memoryCache.evictAll();
    System.gc();
  }

  /**
   * Goes through get, so it may trigger loading of the defaults; isCurrentBaseDesignPortrait
   * treats a null result as portrait.
   */
  private BaseDesign getBaseDesign() {
    return (BaseDesign) get(BASE_DESIGN);
  }

  /**
   * Budget is one eighth of the maximum heap in KB; for example a 256 MB heap gives 262144 KB and
   * a 32768 KB cache. sizeOf also reports KB, so a bitmap under 1024 bytes counts as zero.
   */
  private void initCache() {
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 8;
    memoryCache = new LruCache<String, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        return Utilities.getBitmapSize(bitmap) / 1024;
      }
    };
  }

  /**
   * Must run before any getter that scales, because Scaler reads the decor view and density
   * captured here.
   */
  public void adjustToActivity(Activity activity) {
    Scaler.adjustToActivity(activity);
  }

  /**
   * Transactions do not nest; a second begin before end throws.
   */
  public void beginTransaction() {
    if (transactionStorage != null) {
      throw new IllegalStateException("beginTransaction() was called while in a transaction");
    }

    transactionStorage = new HashMap();
  }

  /**
   * Resets to the bundled defaults only; values set earlier through transactions or
   * setConfiguration are lost.
   */
  public void clear() {
    clearConfiguration();
    applyDefaultConfiguration();
  }

  /**
   * Throws if no transaction is open. On the first commit, storage is created and the defaults are
   * loaded first, so the transaction's values are written over them.
   */
  public void endTransaction() {
    if (transactionStorage == null) {
      throw new IllegalStateException("endTransaction() was called while not in a transaction");
    }

    if (storage == null) {
      storage = new HashMap();
      // The pending map is set aside while the defaults load, so a beginTransaction made during
      // that load passes its open-transaction check; the map is restored afterwards and applied on
      // top.
      Map<String, Object> pendingValues = transactionStorage;
      transactionStorage = null;
      applyDefaultConfiguration();
      transactionStorage = pendingValues;
    }

    // The transaction's own base design wins; otherwise the committed one is used. If neither
    // exists the exception leaves the transaction open and nothing is committed.
    BaseDesign baseDesign = (BaseDesign) transactionStorage.get(BASE_DESIGN);
    if (baseDesign == null) {
      baseDesign = (BaseDesign) storage.get(BASE_DESIGN);
      if (baseDesign == null) {
        throw new IllegalStateException("endTransaction() was called without a prior call to setBaseDesign");
      }
    }

    // Values are changed in place to carry the base design, so the object passed to set is the
    // same one later read by the getters.
    for (String key : transactionStorage.keySet()) {
      Object value = transactionStorage.get(key);
      if (value instanceof Dimension) {
        Dimension dimension = (Dimension) value;
        dimension.baseDesign = baseDesign;
        // window sizes within [0, 1] are fractions of the base design size
        if (key.equals("window.width") || key.equals("window.height")) {
          // For example, window.width 0.5 with a base width of 320 becomes 160, and exactly 1
          // becomes the full 320; 1.5 stays 1.5 base-design units.
          if (dimension.value >= 0 && dimension.value <= 1) {
            dimension.value = dimension.value * (key.equals("window.width") ? baseDesign.width : baseDesign.height);
          }
        }
      } else if (value instanceof TextStyle) {
        ((TextStyle) value).setBaseDesign(baseDesign);
      } else if (value instanceof Insets) {
        Insets insets = (Insets) value;
        insets.baseDesign = baseDesign;
        // Only text-insets keys are marked as padding; getInsets uses this flag to choose between
        // base-design scaling and resizable-image scaling.
        insets.isPadding = isPaddings(key);
      }

      // A key already in storage is overwritten; keys not in the transaction keep their committed
      // values.
      storage.put(key, value);
    }

    transactionStorage = null;
  }

  /**
   * Loads the defaults lazily on first read, so any getter can be the call that parses
   * default.json.
   */
  public Object get(String key) {
    if (storage == null) {
      clear();
    }

    return storage.get(key);
  }

  /**
   * Returns 1 when the key is unset; a stored value that is not an Integer fails the unboxing
   * cast.
   */
  public int getAnimationStyle(String key) {
    Object value = get(key);

    return value == null ? 1 : (int) value;
  }

  /**
   * Returns 1.0 when the key is unset.
   */
  public float getAspectRatio(String key) {
    Object value = get(key);

    return value == null ? 1 : (float) value;
  }

  public int getBaseDesignHeight() {
    return getBaseDesign().height;
  }

  public int getBaseDesignPPI() {
    return getBaseDesign().ppi;
  }

  public String getBaseDesignScaleMode() {
    return getBaseDesign().scaleMode;
  }

  public int getBaseDesignWidth() {
    return getBaseDesign().width;
  }

  public Bitmap getBitmap(String key) {
    return getBitmap(key, -1, -1);
  }

  /**
   * The cache is checked first and keyed by key alone, so the maxWidth and maxHeight of the first
   * successful load decide the size for later calls. A ResourceId is decoded from the current
   * activity's resources. A String is read as a file under the assets base path. Any other value,
   * including none, falls back to key + ".png" with no base path.
   */
  public Bitmap getBitmap(final String key, int maxWidth, int maxHeight) {
    Bitmap bitmap = memoryCache.get(key);
    if (bitmap == null) {
      Object value = get(key);
      if (value instanceof ResourceId) {
        bitmap = BitmapFactory.decodeResource(GetSocial.getController().getActivity().getResources(),
            ((ResourceId) value).resourceId);
      } else if (value instanceof String) {
        InputStream inputStream = Utilities.getFileInputStream((String) value, (String) get(ASSETS_BASE_PATH));
        if (inputStream != null) {
          bitmap = Utilities.getBitmapFromStream(inputStream, maxWidth, maxHeight);
        }
      } else {
        InputStream inputStream = Utilities.getFileInputStream(key + ".png", null);
        if (inputStream != null) {
          bitmap = Utilities.getBitmapFromStream(inputStream, maxWidth, maxHeight);
        }
      }

      // Only successful decodes are cached; a failed load is retried on every call.
      if (bitmap != null) {
        memoryCache.put(key, bitmap);
      }

      if (bitmap == null) {
        // On failure a 1x1 transparent bitmap is returned, so this method never returns null.
        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.TRANSPARENT);
      }
    }
    return bitmap;
  }

  /**
   * Colors are stored as Integer; an unset key or a value of any other type gives transparent.
   */
  public int getColor(String key) {
    Object value = get(key);
    return value == null || !(value instanceof Integer) ? Color.TRANSPARENT : (int) value;
  }

  /**
   * Returns pixels, rounded up by Scaler.scale, or 0 when unset. The Dimension must have been
   * bound to a base design by endTransaction.
   */
  public int getDimension(String key) {
    Dimension dimension = (Dimension) get(key);

    return dimension == null ? 0 : Scaler.scale(dimension);
  }

  public Drawable getDrawable(String key) {
    return getDrawable(key, -1, -1);
  }

  /**
   * An Integer value means a color key, so it becomes a solid ColorDrawable without touching the
   * bitmap path.
   */
  public Drawable getDrawable(String key, int maxWidth, int maxHeight) {
    Object value = get(key);
    if (value instanceof Integer) {
      return new ColorDrawable((int) value);
    }

    Bitmap bitmap = getBitmap(key, maxWidth, maxHeight);
    if (bitmap != null) {
      return new BitmapDrawable(GetSocial.getApplicationContext().getResources(), bitmap);
    }

    return new ColorDrawable(Color.TRANSPARENT);
  }

  /**
   * split takes a regex, where a bare "." matches any character, so the dot is quoted.
   * "button.bg-color" gives "bg-color", while "a.b.c" and "base-design" both give "".
   */
  protected String getElementSuffix(String key) {
    String[] parts = key.split(Pattern.quote("."));
    if (parts.length == 2) {
      return parts[1];
    }

    return "";
  }

  public boolean getInputTextSuggestionsEnabled() {
    return inputTextSuggestionsEnabled;
  }

  /**
   * Padding insets scale against their base design, like dimensions. Other insets use the
   * resizable-image factor, which ignores the configured base design size. An unset key gives an
   * all-zero Rect.
   */
  public Rect getInsets(String key) {
    Rect insets;

    Insets configInsets = (Insets) get(key);
    if (configInsets != null) {
      if (configInsets.isPadding) {
        int left = Scaler.scale(new Dimension(configInsets.value.left, configInsets.baseDesign));
        int top = Scaler.scale(new Dimension(configInsets.value.top, configInsets.baseDesign));
        int right = Scaler.scale(new Dimension(configInsets.value.right, configInsets.baseDesign));
        int bottom = Scaler.scale(new Dimension(configInsets.value.bottom, configInsets.baseDesign));
        insets = new Rect(left, top, right, bottom);
      } else {
        int left = Scaler.scaleResizableImageHardcodedValue(configInsets.value.left);
        int top = Scaler.scaleResizableImageHardcodedValue(configInsets.value.top);
        int right = Scaler.scaleResizableImageHardcodedValue(configInsets.value.right);
        int bottom = Scaler.scaleResizableImageHardcodedValue(configInsets.value.bottom);
        insets = new Rect(left, top, right, bottom);
      }
    } else {
      insets = new Rect(0, 0, 0, 0);
    }

    return insets;
  }

  /**
   * Returns null when no icon identifier has been set.
   */
  public String getNotificationIconIdentifier() {
    Object icon = get(NOTIFICATION_ICON_ID);

    return (String) icon;
  }

  /**
   * Returns null when the key is unset; a value of another type fails the cast.
   */
  public TextStyle getTextStyle(String key) {
    return (TextStyle) get(key);
  }

  /**
   * Resolves the file under the assets base path and returns null when it cannot be opened.
   */
  protected Typeface getTypeface(String fileName) {
    String assetsBasePath = (String) get(ASSETS_BASE_PATH);

    InputStream input = Utilities.getFileInputStream(fileName, assetsBasePath);
    if (input != null) {
      return Utilities.getTypefaceFromStream(input);
    }

    return null;
  }

  /**
   * The classifiers below match on the exact suffix only. The element part before the dot is
   * ignored, and a suffix that is not listed, such as "bg-color-hover", matches none of them.
   */
  protected boolean isAnimationStyle(String key) {
    return getElementSuffix(key).equals("animation-style");
  }

  protected boolean isAspectRatio(String key) {
    return getElementSuffix(key).equals("aspect-ratio");
  }

  protected boolean isColor(String key) {
    String elementSuffix = getElementSuffix(key);
    return elementSuffix.equals("bg-color")
        || elementSuffix.equals("tint-color")
        || elementSuffix.equals("bar-color")
        || elementSuffix.equals("hint-color")

        || elementSuffix.equals("border-color")

        || elementSuffix.equals("bg-color-normal")
        || elementSuffix.equals("bg-color-pressed")
        || elementSuffix.equals("bg-color-selected")

        || elementSuffix.equals("bg-color-even")
        || elementSuffix.equals("bg-color-odd")

        || elementSuffix.equals("bg-color-read")
        || elementSuffix.equals("bg-color-unread");
  }

  protected boolean isDimension(String key) {
    String elementSuffix = getElementSuffix(key);
    return elementSuffix.equals("height")
        || elementSuffix.equals("width")
        || elementSuffix.equals("margin-top")
        || elementSuffix.equals("margin-bottom")
        || elementSuffix.equals("margin-left")
        || elementSuffix.equals("margin-right")
        || elementSuffix.equals("padding-top")
        || elementSuffix.equals("padding-bottom")
        || elementSuffix.equals("text-y-offset-normal")
        || elementSuffix.equals("text-y-offset-pressed")
        || elementSuffix.equals("radius")

        || elementSuffix.equals("border-radius")
        || elementSuffix.equals("border-size");
  }

  protected boolean isDrawable(String key) {
    String elementSuffix = getElementSuffix(key);
    return elementSuffix.equals("bg-image")
        || elementSuffix.equals("bg-image-normal")
        || elementSuffix.equals("bg-image-selected")
        || elementSuffix.equals("bg-image-pressed")

        || elementSuffix.equals("default-image")
        || elementSuffix.equals("overlay-image");
  }

  public boolean isInitialized() {
    return storage != null;
  }

  /**
   * These suffixes differ from the isDrawable ones, so an insets key is never also classified as a
   * drawable.
   */
  protected boolean isInsets(String key) {
    String elementSuffix = getElementSuffix(key);
    return elementSuffix.equals("bg-image-insets")
        || elementSuffix.equals("bg-image-normal-insets")
        || elementSuffix.equals("bg-image-pressed-insets")
        || elementSuffix.equals("text-insets");
  }

  /**
   * Only text-insets count as padding; the image insets keys return false here.
   */
  protected boolean isPaddings(String key) {
    return getElementSuffix(key).equals("text-insets");
  }

  protected boolean isTextStyle(String key) {
    String elementSuffix = getElementSuffix(key);
    return elementSuffix.equals("text-style")
        || elementSuffix.equals("text-style-normal")
        || elementSuffix.equals("text-style-selected");
  }

  protected int scaleDimension(Dimension dimension) {
    return Scaler.scale(dimension);
  }

  public int scaleHardcodedValue(float value) {
    return Scaler.scaleHardcodedValue(value);
  }

  public int scaleResizableImageHardcodedValue(float value) {
    return Scaler.scaleResizableImageHardcodedValue(value);
  }

  protected float scaleTextSize(Dimension dimension) {
    return Scaler.scaleTextSize(dimension);
  }

  /**
   * A second set of the same key in one transaction replaces the first; nothing is visible to get
   * until endTransaction.
   */
  public void set(String key, Object value) {
    if (transactionStorage == null) {
      throw new IllegalStateException("Can not modify configuration outside of a transaction, call beginTransaction() first");
    }

    transactionStorage.put(key, value);
  }

  public void setAnimationStyle(String key, int animationStyle) {
    set(key, animationStyle);
  }

  public void setAspectRatio(String key, float value) {
    set(key, value);
  }

  public void setBaseDesign(int width, int height, int ppi, String scaleMode) {
    set(BASE_DESIGN, new BaseDesign(width, height, ppi, scaleMode));
  }

  /**
   * Trims the path and appends a slash so file names can be joined directly; " skins/dark "
   * becomes "skins/dark/", and an empty path stays empty.
   */
  public void setBasePath(String path) {
    String base = path.trim();
    if (!base.isEmpty() && !base.endsWith("/")) {
      base += "/";
    }

    set(ASSETS_BASE_PATH, base);
  }

  public void setColor(String key, int color) {
    set(key, color);
  }

  /**
   * A valid URL is fetched asynchronously and applied in onSuccess. Anything else is treated as a
   * local file and applied synchronously, throwing if the file is missing or is not a JSON object.
   */
  public void setConfiguration(String fileName) {
    if (URLUtil.isValidUrl(fileName)) {
      final String url = new String(fileName);
      GetExternalResource operation = new GetExternalResource(Communication.Method.GET, url, null);
      operation.setObserver(new OperationObserver(false) {

        @Override
        protected void onFailure(OperationBase operation) {
          UiUtil.toast(GetSocial.getController().getActivity(), "Failed to load UI configuration", Toast.LENGTH_SHORT);
          Log.w("Failed to load UI configuration, file = %s", new Object[]{url});
        }

        @Override
        protected void onSuccess(OperationBase operation) {
          UiUtil.toast(GetSocial.getController().getActivity(), "UI configuration loaded", Toast.LENGTH_SHORT);
          Log.d("Configuration successfully loaded from " + url);
          byte[] responseBody = ((GetExternalResource) operation).getResponseBody();
          try {
            // The JSON is parsed before clearConfiguration, so a body that fails to parse leaves
            // the current configuration in place.
            JsonObject configurationJson = GsonHelper.parse(new String(responseBody)).getAsJsonObject();

            Configuration.this.clearConfiguration();
            JsonConfigurationParser.parse(configurationJson);

            Log.d("Configuration successfully parsed");
          } catch (ParsingException ex) {
            UiUtil.toast(GetSocial.getController().getActivity(), "Failed to parse UI configuration", Toast.LENGTH_SHORT);
            Log.w("Failed to parse UI configuration, file = %s", new Object[]{url});
          }
        }

      });

      OperationHandler.getInstance().sendOperation(operation);
    } else {
      // An empty base path makes fileName resolve on its own, without the configured assets base
      // path.
      InputStream inputStream = Utilities.getFileInputStream(fileName, "");
      if (inputStream != null) {
        JsonObject configurationJson = GsonHelper.parseInputStreamToJsonObject(inputStream);
        if (configurationJson != null) {

          // Clearing only after a successful parse means a bad file never wipes the existing
          // values.
          clearConfiguration();
          JsonConfigurationParser.parse(configurationJson);

        } else {
          throw new RuntimeException(String.format("loading configuration file failed, file = %s", fileName));
        }
      } else {
        throw new RuntimeException(String.format("loading configuration file failed, file = %s", fileName));
      }
    }
  }

  public void setDimension(String key, float dimension) {
    set(key, new Dimension(dimension));
  }

  public void setImagePath(String key, String path) {
    set(key, path);
  }

  public void setInputTextSuggestionsEnabled(boolean enable) {
    inputTextSuggestionsEnabled = enable;
  }

  /**
   * Arguments come in top, right, bottom, left order and are reordered into Rect's left, top,
   * right, bottom.
   */
  public void setInsets(String key, int top, int right, int bottom, int left) {
    set(key, new Insets(new Rect(left, top, right, bottom)));
  }

  public void setNotificationIconIdentifier(String iconIdentifier) {
    set(NOTIFICATION_ICON_ID, iconIdentifier);
  }

  /**
   * Shorthand that sets background color, displacement and radius to 0.
   */
  public void setTextStyle(String key, Typeface typeface, float size, int color) {
    setTextStyle(key, typeface, size, color, 0, 0, 0, 0);
  }

  public void setTextStyle(String key, Typeface typeface, float size, int fgColor, int bgColor,
      float bgColorDisplacementX, float bgColorDisplacementY, float bgColorRadius) {
    set(key, new TextStyle(typeface, size, fgColor, bgColor, bgColorDisplacementX, bgColorDisplacementY, bgColorRadius));
  }

  public void setTextStyle(String key, String typefaceName, float size, int color) {
    setTextStyle(key, typefaceName, size, color, 0, 0, 0, 0);
  }

  public void setTextStyle(String key, String typefaceName, float size, int fgColor, int bgColor,
      float bgColorDisplacementX, float bgColorDisplacementY, float bgColorRadius) {
    set(key, new TextStyle(typefaceName, size, fgColor, bgColor, bgColorDisplacementX, bgColorDisplacementY, bgColorRadius));
  }

  /**
   * The ppi is stored converted, not as given: ppi / 72 * 160, where 160 is
   * DisplayMetrics.DENSITY_DEFAULT. So 72 becomes 160 and 144 becomes 320.
   */
  public class BaseDesign {
    private int width;
    private int height;
    private int ppi;
    private String scaleMode;

    public BaseDesign(int width, int height, int ppi, String scaleMode) {
      this.width = width;
      this.height = height;
      this.ppi = Math.round(ppi / 72f * DisplayMetrics.DENSITY_DEFAULT);
      this.scaleMode = scaleMode;
    }

  }

  /**
   * The value is in base-design units. baseDesign stays null until endTransaction binds it, and
   * Scaler reads it without a check.
   */
  public class Dimension {
    private float value;
    private BaseDesign baseDesign;

    public Dimension(float value) {
      this.value = value;
    }

    public Dimension(float value, BaseDesign baseDesign) {
      this.value = value;
      this.baseDesign = baseDesign;
    }
  }

  /**
   * isPadding is assigned by endTransaction from the key's suffix, not by the single-argument
   * constructor.
   */
  public class Insets {
    private Rect value;
    private BaseDesign baseDesign;
    private boolean isPadding;

    public Insets(Rect value) {
      this.value = value;
    }

    public Insets(Rect value, BaseDesign baseDesign, boolean isPadding) {
      this.value = value;
      this.baseDesign = baseDesign;
      this.isPadding = isPadding;
    }
  }

  /**
   * The constructor is private, so only code inside Configuration can create one.
   */
  class ResourceId {
    private int resourceId;

    private ResourceId(int resourceId) {
      this.resourceId = resourceId;
    }
  }

  /**
   * All state is static, so every Configuration instance shares the screen captured by the last
   * adjustToActivity call.
   */
  static class Scaler {
    /**
     * The default base sizes are used for hardcoded values, and the largest-supported sizes are
     * used for resizable-image insets.
     */
    private final static int DEFAULT_CONFIGURATION_BASE_WIDTH_PORTRAIT = 320;
    private final static int DEFAULT_CONFIGURATION_BASE_HEIGHT_PORTRAIT = 640;
    private final static int DEFAULT_CONFIGURATION_BASE_WIDTH_LANDSCAPE = 640;
    private final static int DEFAULT_CONFIGURATION_BASE_HEIGHT_LANDSCAPE = 480;
    private final static int DEFAULT_CONFIGURATION_BASE_PPI = 160;
    private final static int LARGEST_SUPPORTED_WIDTH = 1280;
    private final static int LARGEST_SUPPORTED_HEIGHT = 2560;
    private final static int LARGEST_SUPPORTED_PPI = 640;
    private static final int LARGEST_SUPPORTED_SCREEN_MULTIPLIER = 4;

    /**
     * Both fields stay unset until adjustToActivity runs; every scale-factor computation reads
     * them.
     */
    private static int availablePPI;
    private static View decorView;

    private Scaler() {

    }

    private static void adjustToActivity(Activity activity) {
      DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
      decorView = activity.getWindow().getDecorView();
      availablePPI = displayMetrics.densityDpi;
    }

    private static float getDefaultConfigurationScaleFactorLandscape() {
      return getScaleFactor(
          "scale-with-screen-size",
          DEFAULT_CONFIGURATION_BASE_WIDTH_LANDSCAPE,
          DEFAULT_CONFIGURATION_BASE_HEIGHT_LANDSCAPE,
          DEFAULT_CONFIGURATION_BASE_PPI);
    }

    private static float getDefaultConfigurationScaleFactorPortrait() {
      return getScaleFactor(
          "scale-with-screen-size",
          DEFAULT_CONFIGURATION_BASE_WIDTH_PORTRAIT,
          DEFAULT_CONFIGURATION_BASE_HEIGHT_PORTRAIT,
          DEFAULT_CONFIGURATION_BASE_PPI);
    }

    /**
     * The status bar height is subtracted. On Ice Cream Sandwich and later the full display height
     * is used instead of the decor view's own height.
     */
    private static float getEffectiveDecorViewHeight() {
      int statusBarHeight = 0;
      Resources resources = decorView.getContext().getResources();
      int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
        statusBarHeight = resources.getDimensionPixelSize(resourceId);
      }

      float decorViewHeight;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) decorView.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        decorViewHeight = (float) displayMetrics.heightPixels - statusBarHeight;

      } else {
        decorViewHeight = (float) decorView.getHeight() - statusBarHeight;
      }

      return decorViewHeight;
    }

    /**
     * Only landscape on Ice Cream Sandwich and later reads the display width. Otherwise the decor
     * view's width is used, and Android reports that width as 0 until the view has been laid out.
     */
    private static float getEffectiveDecorViewWidth() {
      float decorViewWidth;
      int orientation = decorView.getContext().getResources().getConfiguration().orientation;
      if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) decorView.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        decorViewWidth = displayMetrics.widthPixels;

      } else {
        decorViewWidth = decorView.getWidth();
      }

      return decorViewWidth;
    }

    /**
     * This is the inverse of the ppi-mode scale factor. For example, a base of 160 on a 480 dpi
     * device gives 1/3.
     */
    private static float getFontScaleFactor(float baseDesignPPI) {
      if (baseDesignPPI <= 0) {
        throw new IllegalArgumentException("PPI cannot be smaller or equal to 0");
      }

      return baseDesignPPI / availablePPI;
    }

    /**
     * Width and height are passed swapped, so the reference is 2560 wide by 1280 tall, with a ppi
     * of 2560 / 4 = 640.
     */
    private static float getResizableImageScaleFactorLandscape() {
      return getScaleFactor(
          "scale-with-screen-size",
          LARGEST_SUPPORTED_HEIGHT,
          LARGEST_SUPPORTED_WIDTH,
          LARGEST_SUPPORTED_HEIGHT / LARGEST_SUPPORTED_SCREEN_MULTIPLIER);
    }

    /**
     * For example, a 1080x1920 usable portrait area gives min(1080/1280, 1920/2560) = min(0.84375,
     * 0.75) = 0.75.
     */
    private static float getResizableImageScaleFactorPortrait() {
      return getScaleFactor(
          "scale-with-screen-size",
          LARGEST_SUPPORTED_WIDTH,
          LARGEST_SUPPORTED_HEIGHT,
          LARGEST_SUPPORTED_HEIGHT / LARGEST_SUPPORTED_SCREEN_MULTIPLIER);
    }

    /**
     * Any mode string other than "scale-with-screen-size" falls through to the density ratio. The
     * decor sizes are measured even then, so decorView must be set. For example, a 720x1232 area
     * against a 320x640 base gives min(2.25, 1.925) = 1.925; in ppi mode, 320 dpi over a base of
     * 160 gives 2.
     */
    private static float getScaleFactor(String scaleMode, int baseDesignWidth, int baseDesignHeight, float baseDesignPPI) {
      if (baseDesignWidth <= 0 || baseDesignHeight <= 0 || baseDesignPPI <= 0) {
        throw new IllegalArgumentException("Design width, design height or ppi values cannot be less than or equal to 0");
      }

      float decorViewHeight = getEffectiveDecorViewHeight();
      float decorViewWidth = getEffectiveDecorViewWidth();
      float scaleFactor;
      if (scaleMode.equals("scale-with-screen-size")) {
        float widthScaleFactor = decorViewWidth / baseDesignWidth;
        float heightScaleFactor = decorViewHeight / baseDesignHeight;
        scaleFactor = Math.min(widthScaleFactor, heightScaleFactor);

      } else {
        scaleFactor = availablePPI / baseDesignPPI;
      }

      return scaleFactor;
    }

    /**
     * A square base design counts as landscape, because height must be strictly greater than
     * width.
     */
    private static boolean isCurrentBaseDesignPortrait() {
      Configuration configuration = GetSocial.getConfiguration();
      BaseDesign baseDesign = configuration.getBaseDesign();

      return baseDesign == null || baseDesign.height > baseDesign.width;
    }

    /**
     * Rounds up, so 10 units at a factor of 1.925, which is 19.25, becomes 20 pixels.
     */
    private static int scale(Dimension dimension) {
      float scaleFactor = getScaleFactor(dimension.baseDesign.scaleMode, dimension.baseDesign.width, dimension.baseDesign.height, dimension.baseDesign.ppi);
      return (int) Math.ceil(dimension.value * scaleFactor);
    }

    private static int scaleHardcodedValue(float value) {
      // Orientation comes from the configured base design, but the reference size is the fixed
      // 320x640 or 640x480 default, not the configured width and height.
      float scaleFactor = isCurrentBaseDesignPortrait() ? getDefaultConfigurationScaleFactorPortrait() : getDefaultConfigurationScaleFactorLandscape();
      return (int) Math.ceil(value * scaleFactor);
    }

    private static int scaleResizableImageHardcodedValue(float value) {
      float scaleFactor = isCurrentBaseDesignPortrait() ? getResizableImageScaleFactorPortrait() : getResizableImageScaleFactorLandscape();
      return (int) Math.ceil(value * scaleFactor);
    }

    /**
     * The result is not rounded. In ppi mode the two factors cancel, so a size of 14 stays 14
     * apart from float rounding.
     */
    private static float scaleTextSize(Dimension dimension) {
      float scaleFactor = getScaleFactor(dimension.baseDesign.scaleMode, dimension.baseDesign.width, dimension.baseDesign.height, dimension.baseDesign.ppi);
      float fontScaleFactor = getFontScaleFactor(dimension.baseDesign.ppi);

      return dimension.value * scaleFactor * fontScaleFactor;
    }
  }

}
