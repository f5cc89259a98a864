/*
 * Shows geotagged album photos as clustered markers on a map, with a horizontal strip for browsing
 * one cluster's photos. refresh queries the media cache's image scan task in the background, wraps
 * each ImageFile in a tagged VLatLng and gives the list to a MarkerMergeManager, whose
 * AlbumClusterAdapter builds marker views and handles a chosen cluster. initMap builds the map and
 * the cluster manager, and it must run first, through the Bundle constructor or setContainer,
 * because the lifecycle methods all call into mapAdapter. The map's load callback starts the first
 * refresh, camera changes go to the cluster manager, and taps on the map or a point of interest
 * hide the strip. Thumbnails for the strip and the markers load off the main thread and show a
 * placeholder when decoding gives nothing.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.task.EventLoader;
import com.bririrex.app.sdk.bz.cluster.CameraState;
import com.bririrex.app.sdk.bz.cluster.MarkerWrapper;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.map.BaseMapAdapter;
import com.bririrex.app.sdk.map.MapApi;
import com.bririrex.app.sdk.map.MarkerMergeManager;
import com.bririrex.app.sdk.map.coord.CoordinateUtil;
import com.bririrex.app.sdk.bz.cache.MediaCacheManager;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.task.AsyncItemTask;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.AlbumFragment;
import com.bririrex.app.ui.widget.VHorizontalListView;
import com.bririrex.app.ui.widget.VMapView;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册本地模式地图view
 */
public class AlbumMapModeView extends AbsHandlerView {
    private View                                               mapViewLayout;
    private BaseMapAdapter mapAdapter;
    private MarkerMergeManager clusterManager;
    /**
     * Each refresh assigns a new list here instead of changing this one, and the cluster manager
     * only receives it afterwards, in onPostExecute.
     */
    private List<VLatLng> markerList           = new ArrayList<>();
    private AlbumFragment                                      albumFragment;
    private EventLoader                                        imageDb;
    private MediaCacheManager                                  dataManager;

    /**
     * Layout-inflation constructor. It builds the photo strip but not the map, so mapAdapter and
     * clusterManager stay null until setContainer runs initMap.
     */
    public AlbumMapModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.album_handler_mapview, this);
        listLayout = findViewById(R.id.hlist_view_layout);
        horizontalListView = (VHorizontalListView) findViewById(R.id.horizontal_list_view);
        horizontalListView.listView.setVerticalScrollBarEnabled(false);
        horizontalListView.listView.setHorizontalScrollBarEnabled(false);
        adapter = new PhotoListAdapter();
        horizontalListView.setAdapter(adapter);

    }

    /**
     * Builds the same strip and then the map straight away, passing the saved state on to initMap.
     */
    public AlbumMapModeView(Context context, Bundle savedInstanceState) {
        super(context);
        this.context = context;
        inflate(context, R.layout.album_handler_mapview, this);
        listLayout = findViewById(R.id.hlist_view_layout);
        horizontalListView = (VHorizontalListView) findViewById(R.id.horizontal_list_view);
        horizontalListView.listView.setVerticalScrollBarEnabled(false);
        horizontalListView.listView.setHorizontalScrollBarEnabled(false);
        adapter = new PhotoListAdapter();
        horizontalListView.setAdapter(adapter);
        initMap(savedInstanceState);
    }

    public void setContainer(AbsActionbarActivity activity, AbsFragment fragment,
                             Bundle savedInstanceState) {
        super.setContainer(activity, fragment, savedInstanceState);
        // The cast needs the fragment to be an AlbumFragment; any other fragment type throws
        // ClassCastException here.
        albumFragment = (AlbumFragment) fragment;
        initMap(savedInstanceState);
    }

    private void initMap(Bundle savedInstanceState) {
        // dataManager comes from the SdkCore singleton, and its imageScanTask is the source that
        // refresh queries for images with coordinates.
        dataManager = SdkCore.getInstance().mediaCacheManager;
        imageDb = dataManager.imageScanTask;
        mapViewLayout = findViewById(R.id.map_view);
        mapAdapter = ((VMapView) findViewById(R.id.map_view)).getAdapter();
        // Compass, traffic, rotation, buildings and zoom are all switched off, leaving a fixed
        // overview map.
        mapAdapter.setCompassEnabled(false);
        mapAdapter.setTrafficEnabled(false);
        mapAdapter.setRotateEnabled(false);
        mapAdapter.setBuildingsEnabled(false);
        mapAdapter.setZoomEnabled(false);
        // Starts on the default location at zoom level 5.5.
        mapAdapter.setCenter(CoordinateUtil.getDefaultLocation(), 5.5f, 1);
        int pwidth = context.getResources().getDimensionPixelSize(R.dimen.onroad_nearby_map_thumb_layout_w);
        int iwidth = context.getResources().getDimensionPixelSize(R.dimen.onroad_nearby_map_thumb_img_w);
        // pwidth is passed for both dimensions, so each marker popup is treated as a square.
        clusterManager = new MarkerMergeManager(mapAdapter, pwidth, pwidth);
        // The horizontal anchor is the image's centre as a fraction of the popup width. For
        // example, a 40 px image in a 60 px popup gives 20 / 60 ≈ 0.33.
        clusterManager.setAnchor((iwidth / 2f) / pwidth, 1);
        // clusterListener is filled in by its field initializer, which runs before any constructor
        // body, so it already exists here even though it is declared further down.
        clusterManager.setAdapter(clusterListener);

        thumbOptions = new BitmapFactory.Options();
        thumbOptions.outHeight = iwidth;
        thumbOptions.outWidth = iwidth;
        thumbOptions.inPurgeable = true;
        bindMapListeners();
    }

    private void bindMapListeners() {
        mapAdapter.setReadyListener(new MapApi.MapReadyListener() {

            @Override
            public void onMapLoaded() {
                // The first data load waits for the map to finish loading. refresh still returns
                // at once if this view is hidden at that moment.
                refresh();
            }
        });
        mapAdapter.setStatusListener(new MapApi.MapStatusListener() {
            @Override
            public void onMapStatusChangeStart(CameraState cs) {
            }

            @Override
            public void onMapStatusChange(CameraState cs) {
                // Only the during-change callback passes the camera state on; the start and finish
                // callbacks do nothing.
                clusterManager.onStatusChanged(cs);
            }

            @Override
            public void onMapStatusChangeFinish(CameraState cs) {
            }
        });
        mapAdapter.setMarkerFilter(new MapApi.MarkerFilter() {

            @Override
            public boolean accept(MarkerWrapper marker) {
                // Every marker passed to the filter is reported to the cluster manager as a click
                // and then accepted by returning true.
                clusterManager.onMarkerClick(marker);
                return true;
            }
        });
        mapAdapter.setMarkerClickListener(new MapApi.MarkerClickListener() {

            @Override
            public boolean onMapPoiClick(Object marker) {
                // Tapping a point of interest, or the map itself below, hides the photo strip.
                listLayout.setVisibility(View.GONE);
                return false;
            }

            @Override
            public void onMapClick(VLatLng marker) {
                listLayout.setVisibility(View.GONE);
            }
        });
    }

    private MarkerMergeManager.MarkerViewAdapter clusterListener   = new AlbumClusterAdapter(this);

    /**
     * Empty anonymous subclass of WeakHandler bound to this view. MarkerImageTask posts delayed
     * marker refreshes to it, and release clears them.
     */
    public WeakHandler<AlbumMapModeView>         handler           = new WeakHandler<AlbumMapModeView>(
            this) {
    };

    private BitmapFactory.Options                thumbOptions;

    Context                                                    context;

    private VHorizontalListView                                horizontalListView;
    PhotoListAdapter                                           adapter;
    View                                                       listLayout;

    /**
     * Copies each image's localUrl into an array in the same order, so pos points at the same
     * photo in both. For example, pos 2 of three images opens the third. The context must be an
     * Activity, because it is cast to one to start the pager for a result with request code 0.
     */
    void openImagePager(List<ImageFile> images, int pos) {
        String[] urls = new String[images.size()];
        for (int i = 0; i < images.size(); i++) {
            urls[i] = images.get(i).localUrl;
        }
        Intent intent = new Intent(context, ImagePagerActivity.class);
        intent.putExtra("imgs_extr", urls);
        intent.putExtra("img_pos", pos);
        Activity ac = (Activity) context;
        ac.startActivityForResult(intent, 0);
        listLayout.setVisibility(View.GONE);
    }

    /**
     * Backs the horizontal strip with items, which AlbumClusterAdapter replaces when a multi-photo
     * cluster is chosen. Each row view uses this adapter as its click listener.
     */
    class PhotoListAdapter extends VHorizontalListView.Adapter implements OnClickListener {
        List<ImageFile> items = new ArrayList<ImageFile>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // An empty list gives null; with items present, an index outside 0..size-1 still
            // throws from get.
            return items.isEmpty() ? null : items.get(i);
        }

        @Override
        public View getItemView(int i, View view) {
            ViewHolder holder;
            // A new row is inflated once and keeps its ViewHolder as its tag; a recycled row just
            // fetches it.
            if (view == null) {
                view = View.inflate(context, R.layout.album_mapmode_listitem, null);
                holder = new ViewHolder();
                view.setTag(holder);
                view.setOnClickListener(this);
                holder.image = (ImageView) view.findViewById(R.id.content_img);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Position and photo are rebound on every call, so a recycled row reports the index it
            // now shows when it is clicked.
            holder.position = i;
            holder.photo = (FileItem) getItem(i);
            // The holder's own loader decodes the thumbnail and writes it into this row's image
            // view.
            holder.loader.execute(holder.photo);
            return view;
        }

        @Override
        public void onClick(View v) {
            ViewHolder vh = (ViewHolder) v.getTag();
            // Opens the pager over the whole strip list, starting at the tapped row.
            openImagePager(items, vh.position);
        }

    }

    @Override
    public void refresh() {
        // A hidden view skips the query entirely and nothing is rescheduled, so another call to
        // refresh is needed later.
        if (getVisibility() != VISIBLE) {
            return;
        }
        // The strip is hidden because its contents belong to a cluster from the previous marker
        // set.
        listLayout.setVisibility(View.GONE);
        TaskExecutor.execute(new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                List<VLatLng> mList = new ArrayList<>();
                // Runs in doInBackground, off the main thread, and passes 100 when
                // GlobalConfig.googleMap is set, otherwise 200.
                List<ImageFile> files = imageDb.queryEvents(GlobalConfig.googleMap ? 100 : 200);
                Logger.debug("AlbumMapModeView", "gps img size = " + files.size());
                for (ImageFile f : files) {
                    // Each marker's tag carries its ImageFile, which MarkerImageTask later reads
                    // back to find the file to decode. The third argument is 0 for every point.
                    VLatLng m = new VLatLng(f.latitude, f.longitude, 0).setTag(f);
                    mList.add(m);
                }
                markerList = mList;
                return null;
            }

            protected void onPostExecute(Void result) {
                // Runs on the main thread once the background step has finished, so the manager
                // always receives the complete new list.
                clusterManager.setMarkers(markerList);
            }
        });
    }

    @Override
    public void release() {
        try {
            // Pending delayed marker refreshes are dropped before the map is destroyed. Any
            // exception is swallowed, including the one thrown when initMap never ran and
            // mapAdapter is null.
            handler.clearMessages();
            mapAdapter.onDestroy();
        } catch (Exception e) {
        }
    }

    static class ViewHolder {
        int                                                        position;
        FileItem photo;
        ImageView                                                  image;
        /**
         * Static, so one key from randomKey is made once and shared by the loader of every holder.
         */
        public static String                                       cachePath = AsyncItemTask
                .randomKey();
        public AsyncItemTask<FileItem, Bitmap> loader    = new AsyncItemTask<FileItem, Bitmap>(cachePath) {
                                                                                              @Override
                                                                                              protected void onPostExecute(
                                                                                                      Bitmap result) {
                                                                                                  showBitmap(result);
                                                                                              }

                                                                                              @Override
                                                                                              protected Bitmap doInBackground(
                                                                                                      FileItem photo) {
                                                                                                  return loadBitmap(
                                                                                                          photo);
                                                                                              }

                                                                                              // A null localUrl gives null. Still pictures call
                                                                                              // prepare() before cacheImgUrl is decoded, while
                                                                                              // videos are decoded from cacheImgUrl without it.
                                                                                              // OutOfMemoryError requests a garbage collection and
                                                                                              // other exceptions are logged; both cases return
                                                                                              // null.
                                                                                              protected Bitmap loadBitmap(FileItem photo) {
                                                                                                  Bitmap bm = null;
                                                                                                  try {
                                                                                                      if (photo.localUrl != null) {
                                                                                                          if (!photo.isVideo()) {
                                                                                                              photo.prepare();
                                                                                                          }
                                                                                                          bm = BitmapFactory
                                                                                                                  .decodeFile(photo.cacheImgUrl);
                                                                                                      }
                                                                                                  } catch (OutOfMemoryError e) {
                                                                                                      System.gc();
                                                                                                  } catch (Exception e) {
                                                                                                      Logger.error("AlbumMapModeView",
                                                                                                              e);
                                                                                                  }
                                                                                                  return bm;
                                                                                              }

                                                                                              protected void showBitmap(
                                                                                                      Bitmap bitmap) {
                                                                                                  // A null result shows the empty-cover placeholder,
                                                                                                  // so a failed load does not leave a recycled row
                                                                                                  // showing its previous photo.
                                                                                                  if (bitmap != null) {
                                                                                                      image.setImageBitmap(bitmap);
                                                                                                  } else {
                                                                                                      image.setImageResource(
                                                                                                              R.drawable.album_folder_null_cover_img);
                                                                                                  }
                                                                                              }
                                                                                          };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lifecycle calls are passed on to the map. mapAdapter is only set by initMap, so these
        // must not come before it.
        mapAdapter.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        mapAdapter.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapAdapter.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapAdapter.onStop();
    }

}
