/*
 * Shows the user's cars in a swipeable list with plate, series name, logo, counts of unhandled
 * violations, points and fines, and a marker for invalid info. The list is first filled from the
 * traffic manager's local data, falling back to a cloud load when that is empty. A cloud reload,
 * gated by the login helper, runs on every resume. Tapping a row opens the car's detail screen,
 * the add row opens the add-car screen, and swiping a row offers a confirmed delete. Returning
 * with RESULT_OK from either screen reloads the list from local data.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.report.traffic.TrafficManager;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshAndSwipeMenu;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenu;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuCreator;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuItem;
import com.bririrex.app.ui.widget.swipemenulstview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 用户车辆列表界面 
 */
public class UserCarListActivity extends InternetNeedActivity implements
		View.OnClickListener,PullToRefreshBase.OnRefreshListener2<ListView> {

	private static String TAG = "UserCarListActivity";

	private PullToRefreshAndSwipeMenu listView;
	private CarListAdapter adapter;
	/**
	 * Shared by the adapter and the load and delete tasks. It is only mutated on the main thread,
	 * in onPostExecute or during setup.
	 */
	private List<CarInfo> cars;
	private TrafficManager carManager;

	private SwipeMenuCreator menuCreator;
	/**
	 * Pixel height of a list item, reused as the delete button width so that the swipe button is
	 * square.
	 */
	private int itemHeight;
	private ActionBar actionBar = null;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_car_list_activity);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setProgressBarIndeterminateVisibility(false);

		// initData must run first because the adapter created in initViews reads the cars list.
		initData();
		initViews();
		initMenu();
        loadCars();
    }

	private void initViews() {
		listView = (PullToRefreshAndSwipeMenu) findViewById(R.id.listView);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getString(R.string.violation_titile_car_info));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		adapter = new CarListAdapter();
		listView.setAdapter(adapter);
		// Pull gestures are disabled, so the refresh callbacks below are not reached by gestures
		// while this mode is set.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Logger.d(TAG, "position="+position);
                // The click position is one ahead of the cars index, so position 1 maps to the
                // first car.
                CarInfo car = adapter.getCarInfo(position-1);
                if(car != null) {
                    Logger.d(TAG, "detailCar="+car.toString());

                    Intent intent = new Intent(UserCarListActivity.this,
                            CarInfoDetailNewActivity.class);
                    intent.putExtra("bundle_data_info", (Parcelable) car);
                    intent.putExtra("bundle_is_history", false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Request code 2 marks the detail screen in onActivityResult, and code 1 marks
                    // the add screen.
                    startActivityForResult(intent, 2);

                }
			}

		});
		findViewById(R.id.rl_add_car).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openAddCar();
			}
		});
	}

	private void initData() {
		carManager = AppLib.getInstance().trafficMgr;
		cars = new ArrayList<CarInfo>();
	}

	private void initMenu() {
		itemHeight = getResources()
				.getDimensionPixelSize(R.dimen.fav_user_list_item_height);
		menuCreator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						UserCarListActivity.this);
				deleteItem
						.setBackground(getResources()
								.getDrawable(
										R.drawable.listview_item_delete_red_bg));
				// Uses the item height as the width, giving a square red delete button.
				deleteItem.setWidth(itemHeight);
				deleteItem.setIcon(R.drawable.swipemenu_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		listView.setMenuCreator(menuCreator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				switch (index) {
				// The menu holds only the delete item, so index 0 is the only case.
				case 0:
					// delete
					confirmDelete(position);
					break;
				}

				return false;
			}
		});

	}

	private void loadCars() {
		// Seeds the list from the manager's local data. If that yields no cars, a cloud load is
		// started instead of just redrawing.
		cars.addAll(carManager.init());
        if(cars.size() <= 0){
            loadCarList(true, false);
        }else{
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Renders the cars list directly, so every change to cars must be followed by a notify call.
     */
    class CarListAdapter extends BaseAdapter{
    	
    	@Override
    	public Object getItem(int position) {
    		return getCarInfo(position);
    	}
    	
		@Override
		public int getCount() {
			return cars.size();
		}
		
		public CarInfo getCarInfo(int position) {
			return cars.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Rows are recycled through the ViewHolder stored in the view's tag, so bindView must
        	// reset every field it sets, including logo and marker visibility.
        	final CarInfo car = cars.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(UserCarListActivity.this, R.layout.car_list_item, null);
                holder.plateText = (TextView) convertView.findViewById(R.id.plate_tv);
                holder.brandText = (TextView) convertView.findViewById(R.id.brand_name_tv);
                holder.unHandleNumText = (TextView) convertView.findViewById(R.id.un_handle_num_tv);
                holder.pointText = (TextView) convertView.findViewById(R.id.point_tv);
                holder.fineText = (TextView) convertView.findViewById(R.id.fine_tv);
                holder.logoImage = (ImageView) convertView.findViewById(R.id.car_logo_iv);
                holder.incorrectImage = (ImageView) convertView.findViewById(R.id.car_incorrect_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            bindView(holder, car);
            return convertView;
        }

		private void bindView(final ViewHolder holder, final CarInfo car) {
			if(car != null) {
		        // The switch has only a default branch, so every car type is rendered the same
		        // way.
		        switch (car.type) {
                    default:
                        holder.plateText.setText(car.plate);

                        if (car.carSeries == null) {
                            holder.brandText.setText("");
                        } else {
                            holder.brandText.setText(car.carSeries.name);
                        }

                        // The "" + prefix turns the counts into strings. TextView.setText(int)
                        // would treat a bare int as a resource id.
                        holder.unHandleNumText.setText("" + car.getUnHandleNum());
                        holder.pointText.setText("" + car.getUnHandlePoint());
                        holder.fineText.setText("" + car.getUnHandleFine());

                        holder.logoImage.setImageBitmap(null);
                        holder.logoImage.setTag(car);
                        if(car.carSeries != null && car.carSeries.carBrand != null) {
                            // The logo is loaded off the main thread. It is applied only when the
                            // bitmap is non-null and the row still shows this car, so a failed
                            // load leaves the current visibility as it is.
                            TaskExecutor.execute(new AsyncTask<Object, Long, Bitmap>() {
                                @Override
                                protected Bitmap doInBackground(Object... params) {
                                    String logoPath = car.carSeries.getShowLogoPath();
                                    Logger.d(TAG, "logoPath=" + logoPath);
                                    return ImageUtils.loadBitmap(logoPath);
                                }

                                @Override
                                protected void onPostExecute(Bitmap logo) {
                                    applyLogo(logo);
                                }

                                protected void applyLogo(Bitmap logo) {
                                    if (logo != null && holder.logoImage.getTag() == car) {
                                        holder.logoImage.setImageBitmap(logo);
                                        holder.logoImage.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }else{
                            holder.logoImage.setVisibility(View.GONE);
                        }

                        // Cars whose info does not pass isInfoValid get the visible incorrect-info
                        // marker.
                        if (!car.isInfoValid()) {
                            holder.incorrectImage.setVisibility(View.VISIBLE);
                        } else {
                            holder.incorrectImage.setVisibility(View.GONE);
                        }
                        break;
                }

            }
		}
		
		
		class ViewHolder {
	        TextView plateText, brandText ;
	        TextView unHandleNumText,pointText,fineText;
	        ImageView logoImage;
	        ImageView incorrectImage;
        }
    }
    
	private void confirmDelete(final int position) {
		final TwoButtonDialog dialog = DialogFactory.createInfoDialog(
				UserCarListActivity.this,
				getString(R.string.violation_car_del_comfirm));
		dialog.setConfirmClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View confirm) {
				dialog.dismiss();
                final CarInfo car = cars.get(position);
                AsyncTask<Object, ?, Integer> task = new AsyncTask<Object, Long, Integer>() {
                    @Override
                    protected Integer doInBackground(Object... params) {
                    	// The car was read on the main thread using the swipe position as the
                    	// cars index directly, without the offset applied to item clicks.
                    	return carManager.deleteCarInfo(car);
                    }
                    @Override
                    protected void onPostExecute(Integer result) {
                    	handleDeleteResult(result);
                    }
                    protected void handleDeleteResult(Integer result) {
                        if (result.intValue() != 0) {
                            ToastUtil.showLongRes(R.string.video_activity_car_list_delete_error);
                        }else{
                        	// Invalidates before removing and notifies after, so the adapter never
                        	// reads a list whose size no longer matches its last count. A result
                        	// of zero means the delete succeeded.
                        	adapter.notifyDataSetInvalidated();
                            cars.remove(car);
                            adapter.notifyDataSetChanged();
                        }
                    }

                };
                TaskExecutor.execute(task);
			}
		});
		dialog.show();
	}

	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}

	@Override
	protected void onNetworkChanged(boolean connected) {
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadCarList(true, false);
		
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadCarList(true, false);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the cloud on every resume, including right after onCreate and after
        // returning from the detail or add screens.
        loadCarList(true, false);
    }
    
    private void loadCarList(final boolean fromCloud,final boolean needWaitTimeout) {
    	LoginGate.requireLogin(this, new LoginGate.LoginCallback() {

			@Override
			public void onResult(boolean loggedIn) {
				// The load runs whatever loggedIn reports.
				AsyncTask<Object, ?, List<CarInfo>> task = new AsyncTask<Object, Long, List<CarInfo>>() {
		            @Override
                    protected void onPreExecute() {
                    }
					@Override
					protected List<CarInfo> doInBackground(
							Object... params) {
						// This local shadows the field, so the background thread never touches the
						// displayed list.
						List<CarInfo> cars ;
						if(fromCloud)
							cars = carManager.loadCarInfos();
						else
							cars = carManager.init();
						// When needWaitTimeout is set, violations are fetched for each car before
						// returning. All calls shown here pass false.
						if(cars != null && needWaitTimeout) {
							for(CarInfo car : cars)
								carManager.loadViolations(car);    
						}
						return cars;
					}
					@Override
					protected void onPostExecute(List<CarInfo> result) {
						applyList(result);
					}
					protected void applyList(List<CarInfo> result) {
						// A null result is treated as a network failure. Otherwise the returned
						// list only signals success, and the display is rebuilt from
						// carManager.init().
						if(result == null){
		                    ToastUtil.showLongRes(R.string.svr_network_err);
		                }else{
		                	adapter.notifyDataSetInvalidated();
		                	cars.clear();
		                    cars.addAll(carManager.init());
                            adapter.notifyDataSetChanged();
		                }
					}
				};
				TaskExecutor.execute(task);
			}
		});
    }
   
	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void openAddCar() {
		Intent intent = new Intent(UserCarListActivity.this,AddCarInfoActivity.class);
        startActivityForResult(intent, 1);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returns true without inflating any menu resource.
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
		    case R.id.action_add_car:
		    	openAddCar();
		        break;
		 
		    default:
		        ret = super.onOptionsItemSelected(item);
		        break;
	    }
	 
	    return ret;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK with non-null data triggers a reload. Both request codes reload from
        // local data rather than the cloud.
        if(resultCode == RESULT_OK && data != null){
            switch (requestCode) {
            case 1:
            	loadCarList(false, false);
            	break;
            case 2:
            	loadCarList(false, false);
            	break;
        	}
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
