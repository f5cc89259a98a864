package com.bririrex.app.ui.activity;

import static com.bririrex.app.ui.activity.ServiceJobs.idleUntil;
import static com.bririrex.app.ui.activity.ServiceJobs.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririrex.app.PhoneHost;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.CarOwnerInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.OwnerCarPlate;
import com.bririrex.app.sdk.bz.report.model.ReportCity;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fennera.gazer.R;
import com.sun.net.httpserver.HttpServer;

import gazer.standin.BackendServer;
import gazer.standin.Cars;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/** The car owner's job: from the Mine tab, cars are added with their type and lookup city, and listed and shown, a car's violation with them. */
@RunWith(RobolectricTestRunner.class)
public class CarOwnerJobTest {
    private Intent main;
    private static int owners;

    @Before
    public void start() throws Exception {
        main = ServiceJobs.startLoggedIn("owner@mail.com");
    }

    /** The host that an owner's record names for its photos, and the photos on it held back, as on a slow network, until they arrive. */
    private HttpServer photoHost;
    private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();

    @After
    public void stopPhotoHost() {
        held.values().forEach(CountDownLatch::countDown);
        if (photoHost != null) photoHost.stop(0);
    }

    /** The address of an owner's photo (a JPEG) on the photo host, slow or not; each name is new to the phone. */
    private String photo(String name, boolean slow) throws Exception {
        if (photoHost == null) {
            photoHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            photoHost.setExecutor(Executors.newCachedThreadPool());
            photoHost.createContext("/", exchange -> {
                try {
                    CountDownLatch hold = held.get(exchange.getRequestURI().getPath());
                    if (hold != null) hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
                exchange.sendResponseHeaders(200, jpeg.size());
                exchange.getResponseBody().write(jpeg.toByteArray());
                exchange.close();
            });
            photoHost.start();
        }
        String path = "/owner/" + name + System.nanoTime() + ".jpg";
        if (slow) held.put(path, new CountDownLatch(1));
        return "http://127.0.0.1:" + photoHost.getAddress().getPort() + path;
    }

    /** A slow photo's download goes through. */
    private void arrives(String photo) {
        held.get(URI.create(photo).getPath()).countDown();
    }

    /** A photo in the phone's gallery (storage mounted, the gallery answering). */
    private static File galleryPhoto() throws Exception {
        PhoneHost.mountStorage();
        PhoneHost.hasGallery();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dcim.mkdirs();
        File shot = new File(dcim, "IMG_licence.jpg");
        ImageIO.write(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        return shot;
    }

    /** Taps an empty slot of the photos' screen and puts the gallery's photo there, cropped. */
    private static void pickInto(CarDriveImgDataActivity photos, View slot, File shot) throws Exception {
        StartedApp.tap(slot);
        View[] fromGallery = new View[1];
        idleUntil(() -> {
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            fromGallery[0] = menu == null ? null : menu.getContentView().findViewById(R.id.picture_img_layout);
            return fromGallery[0] != null && StartedApp.inWindow(fromGallery[0]);
        });
        StartedApp.tap(fromGallery[0]);
        Intent pick = shadowOf(photos).getNextStartedActivity();
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, PhoneHost.picked(shot.getPath()));
        Intent crop = shadowOf(photos).getNextStartedActivity();
        PhoneHost.crop(crop);
        shadowOf(photos).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /** Saves the photos' screen; the toast it ends with. */
    private static String savePhotos(CarDriveImgDataActivity photos) throws Exception {
        StartedApp.tap(photos.findViewById(R.id.drive_card_img));
        String saved = photos.getString(R.string.violation_car_user_info_self_drive_img_upload_success);
        idleUntil(() -> saved.equals(ServiceJobs.toast()));
        return ServiceJobs.toast();
    }

    /**
     * The screen of the owner's photos as an owner of their own (a new user) opens it. Their car, with a violation to pay, and
     * the car's owner record, with photos of the driving licence's front and back at these addresses (null: none), were saved
     * before; from the Mine tab, the car's page, pay, the owner's details, their photos.
     */
    private CarDriveImgDataActivity ownerPhotos(String front, String back) throws Exception {
        ServiceJobs.logIn("photos" + ++owners + "@mail.com", main);
        CarInfo car = new CarInfo();
        car.plate = "京B1357" + owners;
        car.engineNum = "B13579";
        car.frameNum = "WBA13579135791357";
        Cars.addViolation(car.plate, (ObjectNode) BackendServer.JSON.readTree("{\"thirdId\":\"T9\",\"violationTime\":\"2026-12-01 08:00\","
                + "\"violationBehavior\":\"Speeding\",\"fine\":200,\"violationPoints\":3,\"jkze\":200,\"payable\":1}"));
        CarOwnerInfo owner = new CarOwnerInfo();
        owner.ownerName = "Li Lei";
        owner.ownerPhone = "13800138000";
        owner.drivingLicensePath = front;
        owner.drivingSecondLicensePath = back;
        owner.setOwnerCarPlate(new OwnerCarPlate());
        assertEquals(0, (int) Executors.newSingleThreadExecutor().submit(() -> {
            SdkCore.getInstance().trafficMgr.saveCarInfo(car);
            owner.carInfo.id = car.id;
            owner.carInfo.plate = car.plate;
            return SdkCore.getInstance().trafficMgr.saveOwnerInfo(owner);
        }).get());
        SdkCore.getInstance().trafficMgr.init().clear(); // saved from elsewhere: the app lists it as it loads the list

        ServiceJobs.tapMineRow(R.id.car_table_row);
        UserCarListActivity list = Robolectric.buildActivity(UserCarListActivity.class, opened(UserCarListActivity.class)).setup().get();
        ListView rows = (ListView) ((com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshAndSwipeMenu)
                list.findViewById(R.id.listView)).getRefreshableView();
        idleUntil(() -> rows.getAdapter().getCount() >= 1 + rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        int at = rows.getHeaderViewsCount();
        rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, 0);
        CarInfoDetailNewActivity page = Robolectric.buildActivity(CarInfoDetailNewActivity.class, opened(CarInfoDetailNewActivity.class)).setup().get();
        StartedApp.tap(page.findViewById(R.id.pay_bt_tv));
        CarOwnerPayActivity pay = Robolectric.buildActivity(CarOwnerPayActivity.class, opened(CarOwnerPayActivity.class)).setup().get();
        TextView name = (TextView) pay.findViewById(R.id.pay_owner_name);
        idleUntil(() -> "Li Lei".contentEquals(name.getText()));
        StartedApp.tap(pay.findViewById(R.id.pay_owner_edit_layout));
        CarOwnerInfoActivity details = Robolectric.buildActivity(CarOwnerInfoActivity.class, opened(CarOwnerInfoActivity.class)).setup().get();
        View upload = details.findViewById(R.id.upload_layout);
        ServiceJobs.scrollTo(upload);
        // the photos' screen spins an icon over a photo still arriving: the display draws its frames as the clock goes on
        ShadowChoreographer.setPaused(true);
        StartedApp.tap(upload);
        CarDriveImgDataActivity photos = Robolectric.buildActivity(CarDriveImgDataActivity.class, opened(CarDriveImgDataActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return photos;
    }

    /** Fills the add-car form and saves it; returns whether the screen finished. */
    private static boolean save(AddCarInfoActivity add, String head, String plate, String frame, String engine) throws Exception {
        ((TextView) add.findViewById(R.id.car_number_head)).setText(head);
        ((EditText) add.findViewById(R.id.car_number_edit)).setText(plate);
        ((EditText) add.findViewById(R.id.vehicle_number_edit)).setText(frame);
        ((EditText) add.findViewById(R.id.engine_number_edit)).setText(engine);
        View progress = add.findViewById(R.id.wait_progress);
        StartedApp.readable((TextView) add.findViewById(R.id.save_query_layout));
        StartedApp.tap(add.findViewById(R.id.save_query_layout));
        idleUntil(() -> add.isFinishing() || progress.getVisibility() != View.VISIBLE);
        return add.isFinishing();
    }

    /** Picks the first series of the brand at the given row in the car type screen the form opens. */
    private static void pickSeries(AddCarInfoActivity add, int brand) throws Exception {
        StartedApp.tap(add.findViewById(R.id.car_type_query_row));
        Intent typeIntent = opened(CarTypeSelectedActivity.class);
        CarTypeSelectedActivity types = Robolectric.buildActivity(CarTypeSelectedActivity.class, typeIntent).setup().get();
        ExpandableListView brands = (ExpandableListView) types.findViewById(R.id.expandablelistview);
        assertEquals(4, brands.getExpandableListAdapter().getGroupCount());
        brands.performItemClick(new View(types), brand, brand);
        brands.performItemClick(new View(types), brand + 1, 0);
        assertTrue(types.isFinishing());
        shadowOf(add).receiveResult(typeIntent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
    }

    @Test
    public void carsAreSavedListedAndShown() throws Exception {
        // the brand file that the start fetched from the server
        idleUntil(() -> SdkCore.getInstance().trafficMgr.getCarBrands().size() == 4);
        ServiceJobs.tapMineRow(R.id.car_table_row);
        ActivityController<UserCarListActivity> listScreen = Robolectric.buildActivity(UserCarListActivity.class,
                opened(UserCarListActivity.class)).setup();
        UserCarListActivity list = listScreen.get();
        StartedApp.readable((TextView) list.findViewById(R.id.rl_add_car));
        StartedApp.tap(list.findViewById(R.id.rl_add_car));
        Intent addIntent = opened(AddCarInfoActivity.class);
        AddCarInfoActivity add = Robolectric.buildActivity(AddCarInfoActivity.class, addIntent).setup().get();
        StartedApp.readable((TextView) add.findViewById(R.id.car_number_head));
        idleUntil(() -> SdkCore.getInstance().trafficMgr.supportArea != null);

        // the plate's head, from the picker: on a ground of its own, the provinces above the letters;
        // a tap on Guangdong greys at once the letters it doesn't support (all but A, B and S)
        StartedApp.tap(add.findViewById(R.id.car_number_head));
        shadowOf(Looper.getMainLooper()).idle();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue("the picker's ground: " + picker.getBackground(), picker.getBackground() != null
                && picker.getBackground().getOpacity() == PixelFormat.OPAQUE);
        GridView heads = (GridView) picker.findViewById(R.id.short_name_gridview), letters = (GridView) picker.findViewById(R.id.city_letter_gridview);
        assertTrue("provinces at y " + heads.getTop() + ", letters at y " + letters.getTop(), heads.getBottom() <= letters.getTop());
        StartedApp.tap(heads.getChildAt(25).findViewById(R.id.letter_text));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < letters.getChildCount(); i++) {
            TextView letter = (TextView) letters.getChildAt(i).findViewById(R.id.letter_text);
            assertEquals(letter.getText() + " grey", !"ABS".contains(letter.getText()),
                    shadowOf(letter.getBackground()).getCreatedFromResId() == R.drawable.bg_shape_plate_number_gray);
        }
        assertEquals("粤A", ((TextView) add.findViewById(R.id.car_number_head)).getText().toString());
        StartedApp.readable((TextView) picker.findViewById(R.id.select_text));
        StartedApp.readable((TextView) picker.findViewById(R.id.tv_gray_not_support_query));
        // its close mark at 3:1 at least on the ground (its strongest pixel, in the tint the layout gives); a tap on it closes the picker
        ImageView close = picker.findViewById(R.id.dialog_close);
        BufferedImage mark = ImageIO.read(close.getResources().openRawResource(shadowOf(close.getDrawable()).getCreatedFromResId()));
        ColorStateList tint = close.getImageTintList();
        int ground = ((ColorDrawable) picker.getBackground()).getColor();
        double strongest = 0;
        for (int x = 0; x < mark.getWidth(); x++)
            for (int y = 0; y < mark.getHeight(); y++) {
                int pixel = tint == null ? mark.getRGB(x, y) : ColorUtils.setAlphaComponent(tint.getDefaultColor(), mark.getRGB(x, y) >>> 24);
                strongest = Math.max(strongest, ColorUtils.calculateContrast(ColorUtils.compositeColors(pixel, ground), ground));
            }
        assertTrue(String.format("the close mark: %.2f:1 on #%08x", strongest, ground), strongest >= 3);
        StartedApp.tap(close);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // lookup city: Guangzhou, whose lookup needs a 6-digit engine number and a 17-digit frame number
        StartedApp.tap(add.findViewById(R.id.city_query_row));
        Intent cityIntent = opened(ProvinceSelectedActivity.class);
        ProvinceSelectedActivity provinces = Robolectric.buildActivity(ProvinceSelectedActivity.class, cityIntent).setup().get();
        ListView provinceList = (ListView) provinces.findViewById(R.id.city_list);
        idleUntil(() -> provinceList.getAdapter().getCount() == 3);
        ArrayList<ReportCity> cities = new ArrayList<ReportCity>(SdkCore.getInstance().trafficMgr.loadCities(
                SdkCore.getInstance().trafficMgr.getProvinceList().get(1)));
        shadowOf(add).receiveResult(cityIntent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra_selected_city",
                new ArrayList<ReportCity>(cities.subList(0, 1))));
        pickSeries(add, 0);
        assertEquals("Aurora One", ((TextView) add.findViewById(R.id.car_type_list_tv)).getText().toString());

        // the form's own check, then the server's: the engine number is too short for Guangzhou's lookup
        assertFalse(save(add, "粤A", "12345", "LSV1234567890", "E123"));
        assertEquals(add.getString(R.string.car_owner_traffic_frame_tip), ServiceJobs.toast());
        assertFalse(save(add, "粤A", "12345", "LSV12345678901234", "E123"));
        assertEquals(add.getString(R.string.car_owner_engine_error), ServiceJobs.toast());
        assertTrue(save(add, "粤A", "12345", "LSV12345678901234", "E12345"));

        Intent detailIntent = opened(CarInfoDetailNewActivity.class);
        CarInfoDetailNewActivity detail = Robolectric.buildActivity(CarInfoDetailNewActivity.class, detailIntent).setup().get();
        assertEquals("粤A12345", ((TextView) detail.findViewById(R.id.plate_tv)).getText().toString());
        assertEquals("Aurora One", ((TextView) detail.findViewById(R.id.brand_name_tv)).getText().toString());

        // a second car, in Beijing
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        StartedApp.tap(list.findViewById(R.id.rl_add_car));
        AddCarInfoActivity second = Robolectric.buildActivity(AddCarInfoActivity.class, opened(AddCarInfoActivity.class)).setup().get();
        pickSeries(second, 1);
        assertTrue(save(second, "京B", "67890", "WBA12345678901234", "B77777"));

        // a payable violation of the second car, from the traffic authority (added to the stand-in)
        Cars.addViolation("京B67890", (ObjectNode) BackendServer.JSON.readTree("{\"thirdId\":\"T1\",\"violationTime\":\"2026-12-01 08:00\","
                + "\"violationBehavior\":\"Speeding\",\"fine\":200,\"violationPoints\":3,\"jkze\":200,\"payable\":1}"));

        // the list, as a new screen loads it from the server
        SdkCore.getInstance().trafficMgr.init().clear();
        UserCarListActivity again = Robolectric.buildActivity(UserCarListActivity.class).setup().get();
        ListView rows = (ListView) ((com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshAndSwipeMenu)
                again.findViewById(R.id.listView)).getRefreshableView();
        idleUntil(() -> rows.getAdapter().getCount() >= 2 + rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        assertEquals(2, SdkCore.getInstance().trafficMgr.init().size());
        assertEquals("京B67890", SdkCore.getInstance().trafficMgr.init().get(1).plate);
        assertEquals("Bison Van", SdkCore.getInstance().trafficMgr.init().get(1).carSeries.name);

        // the violation is unhandled in the list, on the car's page and on the pay screen
        int at = rows.getHeaderViewsCount() + 1;
        View row = rows.getAdapter().getView(at, null, rows);
        assertEquals("1", ((TextView) row.findViewById(R.id.un_handle_num_tv)).getText().toString());
        // the first car's row as the list opens: each count with its word, as on the car's page
        View shown = rows.getChildAt(rows.getHeaderViewsCount() - rows.getFirstVisiblePosition());
        ServiceJobs.assertWordBeside(shown.findViewById(R.id.un_handle_num_tv), R.string.violation_handle_status_un_handle);
        ServiceJobs.assertWordBeside(shown.findViewById(R.id.point_tv), R.string.user_points_des);
        ServiceJobs.assertWordBeside(shown.findViewById(R.id.fine_tv), R.string.violation_fine_title_2);
        rows.performItemClick(row, at, 0);
        CarInfoDetailNewActivity page = Robolectric.buildActivity(CarInfoDetailNewActivity.class, opened(CarInfoDetailNewActivity.class)).setup().get();
        assertEquals("1", ((TextView) page.findViewById(R.id.un_handle_num_tv)).getText().toString());
        StartedApp.tap(page.findViewById(R.id.pay_bt_tv));
        CarOwnerPayActivity pay = Robolectric.buildActivity(CarOwnerPayActivity.class, opened(CarOwnerPayActivity.class)).setup().get();
        ListView fines = (ListView) pay.findViewById(R.id.pay_listview);
        assertEquals(1, fines.getAdapter().getCount() - fines.getHeaderViewsCount() - fines.getFooterViewsCount());
        StartedApp.readable((TextView) pay.findViewById(R.id.pay_all_payfor));
    }

    @Test
    public void photoTappedIsTheOneShown() throws Exception {
        // the record holds a photo of the licence's back alone: the front's slot is hidden
        CarDriveImgDataActivity photos = ownerPhotos(null, photo("back", false));
        idleUntil(() -> photos.findViewById(R.id.drive_host2_delete_img).isShown());
        assertFalse(photos.findViewById(R.id.drive_host_1).isShown());
        StartedApp.tap(photos.findViewById(R.id.drive_host_2));
        Intent viewer = opened(ImagePagerActivity.class);
        assertEquals(1, viewer.getStringArrayExtra("imgs_extr").length);
        assertEquals("the viewer's page of the photo tapped", 0, viewer.getIntExtra("img_pos", -1));
    }

    @Test
    public void photoPickedStaysWhileAnotherArrives() throws Exception {
        File shot = galleryPhoto();
        // the record holds photos of both sides; the back's is slow to arrive on the phone
        String back = photo("back", true);
        CarDriveImgDataActivity photos = ownerPhotos(photo("front", false), back);
        View frontDelete = photos.findViewById(R.id.drive_host1_delete_img);
        idleUntil(frontDelete::isShown);
        assertTrue("the back is still arriving", photos.findViewById(R.id.drive_host2_icon_layout).isShown());
        // the front replaced by the gallery's photo
        StartedApp.tap(frontDelete);
        pickInto(photos, photos.findViewById(R.id.drive_host_1), shot);
        assertTrue(frontDelete.isShown());

        // the back arrives: the new front stays, and the save sends it
        arrives(back);
        idleUntil(() -> !photos.findViewById(R.id.drive_host2_icon_layout).isShown());
        assertTrue("the photo picked is still there", frontDelete.isShown());
        assertEquals(photos.getString(R.string.violation_car_user_info_self_drive_img_upload_success), savePhotos(photos));
    }

    @Test
    public void photoPickedWhereOneWasArrivingStays() throws Exception {
        File shot = galleryPhoto();
        // the record holds photos of both sides, both slow to arrive on the phone
        String front = photo("front", true), back = photo("back", true);
        CarDriveImgDataActivity photos = ownerPhotos(front, back);
        View backSlot = photos.findViewById(R.id.drive_host_2);
        // the front arrives; the back's slot, open to a tap, gets the gallery's photo
        arrives(front);
        idleUntil(() -> photos.findViewById(R.id.drive_host1_delete_img).isShown() && backSlot.isEnabled());
        pickInto(photos, backSlot, shot);

        // the back arrives (the phone keeps it in the owner folder and tells the screen): the photo picked stays, and the save sends it
        arrives(back);
        File arrived = new File(StoreManager.ownerDir, back.substring(back.lastIndexOf('/') + 1));
        idleUntil(arrived::exists);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(photos.getString(R.string.violation_car_user_info_self_drive_img_upload_success), savePhotos(photos));
    }

    @Test
    public void aNewOwnersCouponListIsEmpty() throws Exception {
        // coupons come from the gold shop, which a new user has not reached: the list, loaded, shows none
        ServiceJobs.tapMineRow(R.id.coupon_table_row);
        CouponListActivity coupons = Robolectric.buildActivity(CouponListActivity.class, opened(CouponListActivity.class)).setup().get();
        ListView rows = ((PullToRefreshListView) coupons.findViewById(R.id.recycleView_coupon)).getRefreshableView();
        idleUntil(ServiceJobs::asyncTasksEnded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
    }
}
