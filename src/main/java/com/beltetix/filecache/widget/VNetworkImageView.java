/*
 * Extends ImageView to show an image loaded through a Volley ImageLoader, with a placeholder until
 * it arrives: a colour from a hex string, else a default resource, else nothing. setImageUrl
 * stores the URL and calls requestImage, which every layout pass also calls; it waits for a size,
 * skips work if the same bitmap is still shown, then runs an AsyncTask that can sleep, checks the
 * loader's cache and on a miss requests the image. onPostExecute and onResponse drop results whose
 * URL is no longer current. A direct image set from outside code, or detaching, switches loading
 * off through active.
 */
package com.beltetix.filecache.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.beltetix.filecache.ImageLoaderHolder;
import com.beltetix.filecache.download.DownloadUtils;

import java.util.HashMap;

public class VNetworkImageView extends ImageView {
  private static final String imageViewClassName = ImageView.class.getName();

  /** 底色 **/
  private String colorHex;
  /** The URL of the network image to load */
  private String imageUrl;

  /**
   * Resource ID of the image to be used as a placeholder until the network image is loaded.
   */
  private int defaultImageResId;
  /**
   * Resource ID of the image to be used if the network response fails.
   */
  private int errorImageResId;

  /**
   * The current ImageContainer. (either in-flight or finished)
   */
  private ImageLoader.ImageContainer imageContainer;

  /** Local copy of the ImageLoader. */
  private ImageLoader imageLoader;
  /** 延迟线程对象 */
  private Thread loadThread;
  /** 当前显示的Bitmap */
  private Bitmap currentBitmap = null;

  /** 是否有效 */
  private boolean active = true;
  /** 延时ms */
  private long delayLoadMs;
  /** 是否在延时过程中 */
  private boolean delaying = false;

  /** 是否已布局 */
  private boolean laidOut = false;

  /**
   * A single drawable is reused for each colour placeholder; showPlaceholder only changes its
   * colour.
   */
  private ColorDrawable colorDrawable = new ColorDrawable();

  /**
   * Called after onResponse shows an image, or when requestImage finds that the bitmap for the
   * current URL is still valid.
   */
  public static interface OnLoadedListener {
    public void onLoaded(VNetworkImageView imageView);
  }

  /**
   * 设置tag数据
   * @param key
   * @param val
   */
  public void setTagObj(String key,Object val){
    // The map is created on first use, and a repeated key replaces its earlier value.
    if(tagObjects==null){
      tagObjects=new HashMap<String,Object>();
    }
    tagObjects.put(key,val);
  }
  private HashMap<String,Object> tagObjects;
  /**
   * 在这里对接setImage方法。
   * @param obj
   */
  private void applyImage(Object obj) {
    boolean flag = false;
    // 判断是否是指定方法调用（setImageBitmap，setImageDrawable等）
    StackTraceElement[] stels = Thread.currentThread().getStackTrace();
    for (StackTraceElement ste : stels) {
      if (imageViewClassName.equals(ste.getClassName())) {
        flag = true;
        break;
      }
    }
    // A call from outside code instead sets active to false and cancels the in-flight request, so
    // requestImage and any pending delayed task stop before loading.
    if (flag) {
      setImageReal(obj);
    } else {
      // Clear the requested url.
      active = false;

      // Cancel existing in-flight request and release the responsibility.
      if (imageContainer != null) {
        imageContainer.cancelRequest();
        imageContainer = null;
      }
      setImageReal(obj);
    }
  }

  /**
   * 用来真实显示图片
   * @param obj
   */
  private void setImageReal(Object obj) {
    // Types other than Bitmap, Drawable, an Integer resource ID and Uri are ignored; null clears
    // the image.
    if (obj == null) {
      super.setImageBitmap(null);
    } else {
      if (obj instanceof Bitmap) {
        super.setImageBitmap((Bitmap) obj);
      } else if (obj instanceof Drawable) {
        super.setImageDrawable((Drawable) obj);
      } else if (obj instanceof Integer) {
        super.setImageResource((Integer) obj);
      } else if (obj instanceof Uri) {
        super.setImageURI((Uri) obj);
      }
    }
  }

  @Override
  public void setImageBitmap(Bitmap bitmap) {
    applyImage(bitmap);
  }

  @Override
  public void setImageDrawable(Drawable d) {
    applyImage(d);
  }

  @Override
  public void setImageResource(int resId) {
    applyImage(resId);
  }

  @Override
  public void setImageURI(Uri uri) {
    applyImage(uri);
  }

  public void setImageUrl(String strUrl, String colorHex) {
    setImageUrl(strUrl, colorHex, ImageLoaderHolder.imageLoader);
  }

  /**
   * The delay is read by the background task of the next request; zero or less means no pause.
   */
  public void setDelayLoadNetworkImage(long delayMs) {
    delayLoadMs = delayMs;
  }

  public void setImageUrl(String strUrl, String colorHex, ImageLoader imageLoader) {
    // An invalid URL returns before any field changes, so the previous image and request stay as
    // they were.
    if (!DownloadUtils.isUrl(strUrl)) {
      Log.v("VNetworkImageView", "VNetworkImageView url is invalid:" + strUrl);
      return;
    }
    this.imageUrl = strUrl;
    normalizeColor(colorHex);
    this.imageLoader = imageLoader;
    active = true;
    laidOut = false;
    // Update the view.
    requestImage();
  }

  /**
   * 格式化底色
   */
  private void normalizeColor(String colorHex) {
    // Produces AARRGGBB without a prefix, or null for no colour, after removing every "0x" and
    // "#". For example, "#abc" gives "ffaabbcc", "1234" gives "11223344", "12345" gives
    // "ff012345", "1234567" gives "01234567", up to two digits give transparent "00000000", and
    // more than eight give null. Hex digits are not checked here; a bad digit makes the parse in
    // showPlaceholder fail.
    if (colorHex == null)
      this.colorHex = null;
    else {
      // 处理0x开头的底色值
      colorHex = colorHex.replace("0x", "");
      colorHex = colorHex.replace("#", "");

      StringBuilder colorTmp = null;
      switch (colorHex.length()) {
        case 0:
        case 1:
        case 2:
          colorHex = "00000000";// 全透明
          break;
        case 3:// 三位短码
          colorTmp = new StringBuilder();
          colorTmp.append("ff");// 不透明
          for (int i = 0; i < 3; i++) {
            colorTmp.append(colorHex.charAt(i));
            colorTmp.append(colorHex.charAt(i));
          }
          colorHex = colorTmp.toString();
          break;
        case 4://四位短码
          colorTmp = new StringBuilder();
          for (int i = 0; i < 4; i++) {
            colorTmp.append(colorHex.charAt(i));
            colorTmp.append(colorHex.charAt(i));
          }
          colorHex = colorTmp.toString();
          break;
        case 5:// 5位，补0并设为不透明
          colorHex = "ff0" + colorHex;
          break;
        case 6:// 6位，设为不透明
          colorHex = "ff" + colorHex;
          break;
        case 7:
          colorHex = "0" + colorHex;
          break;
        case 8:
          break;
        default:
          colorHex = null;
          break;
      }
      this.colorHex = colorHex;
    }
  }

  /**
   * Sets the default image resource ID to be used for this view until the attempt to load it
   * completes.
   */
  public void setDefaultImageResId(int defaultImage) {
    defaultImageResId = defaultImage;
  }

  /**
   * Sets the error image resource ID to be used for this view in the event that the image requested
   * fails to load.
   */
  public void setErrorImageResId(int errorImage) {
    errorImageResId = errorImage;
  }

  /**
   * Loads the image for the view if it isn't already loaded.
   */
  private void requestImage() {
    if (!active)
      return;

    int width = getWidth();
    int height = getHeight();
    boolean wrapWidth = false, wrapHeight = false;
    if (getLayoutParams() != null) {
      wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
      wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    boolean isFullyWrapContent = wrapWidth && wrapHeight;
    // Before layout the size is 0x0, so unless both dimensions are wrap_content the load waits for
    // onLayout, which calls this again.
    if (width == 0 && height == 0 && !isFullyWrapContent) {
      return;
    }

    // if the URL to be loaded in this view is empty, cancel any old requests and clear the
    // currently loaded image.
    if (TextUtils.isEmpty(imageUrl)) {
      // This is reached, for example, before any setImageUrl, when imageUrl is still null and a
      // layout pass calls in; the placeholder is then the default resource or nothing, since
      // hasColor needs a URL.
      if (imageContainer != null) {
        imageContainer.cancelRequest();
        imageContainer = null;
      }
      showPlaceholder();
      return;
    }

    // if there was an old request in this view, check if it needs to be canceled.
    if (imageContainer != null && imageContainer.getRequestUrl() != null) {
      // With the same URL and a live bitmap, repeated layout passes cost only a loaded callback.
      // Any other old request is cancelled, though imageContainer keeps it until onPostExecute
      // replaces it.
      if (imageContainer.getRequestUrl().equals(imageUrl) && currentBitmap != null
          && !currentBitmap.isRecycled()) {
        if (loadedListener != null) {
          loadedListener.onLoaded(this);
        }
        return;
      } else {
        imageContainer.cancelRequest();
      }
    }

    // The pre-existing content of this view.
    showPlaceholder();

    // A previous task still in its delay is woken. DownloadUtils.sleep swallows the interrupt, and
    // that task then drops out at its check if the URL has changed.
    if (delaying && delayLoadMs > 0) {
      delaying = false;
      loadThread.interrupt();
    }

    DownloadUtils.execute(new AsyncTask() {
      // The URL at the time of this request; both phases compare it against the current imageUrl.
      String requestUrl = imageUrl;

      @Override
      protected Object doInBackground(Object[] params) {
        // doInBackground runs on a pool thread, and the thread and delaying flag let a later
        // requestImage interrupt this sleep. A null result makes onPostExecute start a loader
        // request.
        loadThread = Thread.currentThread();
        delaying = true;
        DownloadUtils.sleep(delayLoadMs);
        delaying = false;
        if (!active || !requestUrl.equals(imageUrl)){
          return null;//延时后，如果url发生变化，说明已经请求别的图片。
        }
        ImageLoader.ImageContainer preObj = imageLoader.getCacheImageContainer(imageUrl);
        return preObj;
      }

      @Override
      protected void onPostExecute(Object result) {
        ImageLoader.ImageContainer preObj = (ImageLoader.ImageContainer) result;
        if (!active || !requestUrl.equals(imageUrl)){
          return;//延时后，如果url发生变化，说明已经请求别的图片。
        }
        if (preObj != null) {
          // A cached container is delivered as an immediate response and kept as the current
          // container.
          responseListener.onResponse(preObj, true);
          imageContainer = preObj;
        } else {
          if (imageContainer != null) {
            imageContainer.cancelRequest();
            imageContainer = null;
          }
          // The container is stored so that a later URL, a direct image set or detaching can
          // cancel it.
          ImageLoader.ImageContainer newContainer = imageLoader.get(requestUrl, responseListener);
          imageContainer = newContainer;
        }
      }
    });
  }

  private ImageLoader.ImageListener responseListener = new ImageLoader.ImageListener() {
    @Override
    public void onErrorResponse(VolleyError error) {
      // Without an error resource, the placeholder stays.
      if (errorImageResId != 0) {
        setImageReal(errorImageResId);
      }
    }

    // The loop works as a guarded block: it shows something only while the response URL is still
    // the view's URL and there is a bitmap or a default image, and break ends it after one
    // display.
    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
      // 仅当有图片或默认图，且请求地址仍是当前地址时才显示
      while ((response.getBitmap() != null || defaultImageResId != 0)
          && imageUrl.equals(response.getRequestUrl())) {
        // An immediate response on a laid-out view repeats the condition check once with
        // isImmediate cleared, then displays as usual.
        if (isImmediate && laidOut) {
          isImmediate = false;
          continue;
        }
        if (response.getBitmap() != null && !response.getBitmap().isRecycled()) {
          currentBitmap = response.getBitmap();
          setImageReal(currentBitmap);
        } else if (defaultImageResId != 0) {
          setImageReal(defaultImageResId);
        } else {
          setImageReal(null);
        }
        if (loadedListener != null) {
          loadedListener.onLoaded(VNetworkImageView.this);
        }
        break;
      }
    }
  };

  private boolean hasColor() {
    try {
      // Needs both a colour and a URL, so once detaching empties imageUrl the colour placeholder
      // is off.
      return !TextUtils.isEmpty(colorHex) && !TextUtils.isEmpty(imageUrl);
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * 显示底图，底色优先
   */
  private void showPlaceholder() {
    // Colour takes precedence; a hex string that parseColor rejects throws inside the try, which
    // leaves the current image in place.
    if (hasColor()) {
      try {
        colorDrawable.setColor(Color.parseColor("#" + colorHex));
        setImageReal(colorDrawable);
      } catch (Exception e) {
      }
    } else if (defaultImageResId != 0) {
      setImageReal(defaultImageResId);
    } else {
      setImageReal(null);
    }
  }

  /**
   * Builds a bitmap the size of the view filled with the colour; returns null when there is no
   * colour, the size is zero, parsing fails or memory runs out.
   */
  public Bitmap getBitmapColor() {
    try {
      if (hasColor()) {
        String colorHex = this.colorHex;
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0)
          return null;
        ScaleType st = getScaleType();
        // resize功能目前未使用，结果不参与绘制
        switch (st) {
          case FIT_START:
          case FIT_END:
          case FIT_CENTER:
            gcd(width, height);
            break;
          default:
        }
        int len = colorHex.length();
        // Hex pairs are cut from the end, and whatever comes before the last six digits becomes
        // the first value. For example, "80ff0000" gives pix 0x00, g 0x00, b 0xff and r 0x80, and
        // drawARGB(r, b, g, pix) fills with alpha 0x80, red 0xff, green 0 and blue 0.
        int pix = Integer.parseInt(colorHex.substring(len - 2), 16);
        int g = Integer.parseInt(colorHex.substring(len - 4, len - 2), 16);
        int b = Integer.parseInt(colorHex.substring(len - 6, len - 4), 16);
        int r = Integer.parseInt(colorHex.substring(0, len - 6), 16);

        Bitmap color = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(color).drawARGB(r, b, g, pix);
        return color;
      }
    } catch (OutOfMemoryError e) {
      System.gc();
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Euclid's algorithm by remainders, except that a b of 0 returns 1. For example, gcd(1080, 1920)
   * steps through (1920, 1080), (1080, 840), (840, 240) and (240, 120), then returns 120.
   */
  public static int gcd(int a, int b) {
    if (b == 0) {
      return 1;
    }
    while (true) {
      if (a % b == 0)
        return b;
      else {
        int tmp = a % b;
        a = b;
        b = tmp;
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    try {
      // Nothing is drawn while a load is active with no colour and the shown bitmap is recycled.
      Drawable shown = getDrawable();
      // Skipping the draw avoids drawing a recycled bitmap, which Canvas rejects with an
      // exception; the try swallows any other drawing exception.
      if (!active || hasColor() || !(shown instanceof BitmapDrawable) || !((BitmapDrawable) shown).getBitmap().isRecycled()) {
        super.onDraw(canvas);
      }
    } catch (Exception e) {
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Marks layout as done and retries the load; this is how a request deferred for zero size gets
    // started.
    laidOut = true;
    requestImage();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Setting active to false also stops pending tasks. With imageUrl empty and currentBitmap
    // cleared, showing a network image again needs a new setImageUrl, because later layout passes
    // return early.
    if (active) {
      if (imageContainer != null) {
        imageContainer.cancelRequest();
        imageContainer = null;
      }
    }
    active = false;
    setImageReal(null);
    currentBitmap = null;
    imageUrl = "";
    super.onDetachedFromWindow();
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    invalidate();
  }

  private OnLoadedListener loadedListener;

  public void setOnLoadedListener(OnLoadedListener l) {
    loadedListener = l;
  }

  public VNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    defaultImageResId = 0;
  }

  public VNetworkImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    defaultImageResId = 0;
  }

  public VNetworkImageView(Context context) {
    super(context);
    defaultImageResId = 0;
  }

  /**
   * 加载标记,内部不使用
   */
  public int loadFlags = 0;
}
