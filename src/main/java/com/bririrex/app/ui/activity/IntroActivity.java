/*
 * Shows a full-screen, swipeable welcome guide of image pages, then leaves either by opening the
 * main screen or by simply closing. onCreate reads the launch extras, builds the page images in
 * initPages, and wires up the pager, its dot indicator, the start button and the login and
 * register buttons. GlobalConfig.isRoadeyes chooses between two modes: four pages ending in a
 * start button, or five pages with an account area that is always visible. The pager adapter keeps
 * its fragments in a shared list so onDestroy can clear their images. Two message-centre ids
 * registered in initPages close the screen when they arrive.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.service.MsgListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动引导界面
 */
public class IntroActivity extends AbsDftActivity implements MsgListener {
    
    private ViewPager welcomePager;
    
    /**
     * Page count when the roadeyes branch is not taken; initPages raises it to 5, and
     * onPageSelected compares against it to find the last page.
     */
    private int pageCount = 4;
    /**
     * Cache of created page fragments indexed by position, filled lazily by
     * IntroPagerAdapter.getItem and walked in onDestroy; its initial capacity comes from pageCount
     * before initPages can change it.
     */
    private List<WelcomeFragment> fragments = new ArrayList<WelcomeFragment>(pageCount);
    /**
     * Row of dot ImageViews where child i is lit when page i is selected, so it must hold one
     * ImageView per page.
     */
    private ViewGroup director;
    private View startButton;
    /**
     * Drawable ids for the pages, one per page; getCount returns its size, so initPages must fill
     * it before the adapter is attached.
     */
    private List<Integer> imageIds = null;
    /**
     * Value of the form_splash extra, -1 when absent; only 1 makes the start button open
     * MainActivity instead of just finishing.
     */
    private int formSplash = -1;
    
    /** 是否已经点击过开始按钮 */
    private boolean started = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set here, before super.onCreate and setContentView,
        // because requestWindowFeature must be called before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// 隐藏状态栏
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            formSplash = bundle.getInt("form_splash", -1);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity_layout);
        director = (ViewGroup) findViewById(R.id.director);
        VApplication.getInstance().currentActivity = this;
        // Runs before the adapter is set, since the adapter reads imageIds for its page count and
        // page images.
        initPages();
        welcomePager = (ViewPager) findViewById(R.id.welcome_pager);
        welcomePager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager()));
        welcomePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int arg0) {
                // Example: with five dots and arg0 = 2, dot 2 gets intro_india_on and dots 0, 1, 3
                // and 4 get intro_india_off.
                int size =director.getChildCount();
                for(int i=0; i<size;i++){
                    ImageView iv = (ImageView)director.getChildAt(i);
                    if(i==arg0){
                        iv.setBackgroundResource(R.drawable.intro_india_on);
                    }
                    else{
                        iv.setBackgroundResource(R.drawable.intro_india_off);
                    }
                }
                // Only in four-page mode does the last page swap the dots for the start button; in
                // roadeyes mode the dots stay visible on every page.
                if ((arg0==pageCount-1) && (!GlobalConfig.isRoadeyes())) {
                    startButton.setVisibility(View.VISIBLE);
                    director.setVisibility(View.GONE);
                }
                else{
                    startButton.setVisibility(View.GONE);
                    director.setVisibility(View.VISIBLE);
                }
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                
            }
            
            @Override
            public void onPageScrollStateChanged(int arg0) {
                
            }
        });
        startButton = findViewById(R.id.start_button);
        startButton.setVisibility(View.GONE);
        startButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Marks the exit as taken so that onStop does not run this click a second time.
                started = true;
                if(formSplash==1){
                    // Undoes the full-screen flag set in onCreate before handing over to the main
                    // screen.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);// 显示状态栏
                    Intent intent = new Intent(IntroActivity.this,com.bririrex.app.ui.activity.MainActivity.class);
                    // CLEAR_TOP brings an existing MainActivity in the task to the front instead
                    // of stacking another one, and the is_need_query_ad extra is passed on from
                    // the launching intent, defaulting to false.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("is_need_query_ad",getIntent().getBooleanExtra("is_need_query_ad", false));
                    IntroActivity.this.startActivity(intent);
                    IntroActivity.this.finish();
                }
                else{
                    // Any other launch (formSplash not 1) just closes the guide and returns to
                    // whatever started it.
                    finish();
                }
            }
        });
        View loginbutton=findViewById(R.id.login_button);
        loginbutton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The login and register screens both get the isJumpIntro extra; starting either
                // one stops this activity, and onStop then runs the start-button exit.
                Intent intent=new Intent(IntroActivity.this,LogonActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("isJumpIntro", true);
                startActivity(intent);
               
            }
        });
        View signbutton=findViewById(R.id.sign_button);
        signbutton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(IntroActivity.this,AccountRegistActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("isJumpIntro", true);
                startActivity(intent);
               
            }
        });
    }
    
    private void initPages() {
        if(GlobalConfig.isRoadeyes()){
            // Roadeyes mode shows five pages, the fifth dot and the account layout with login and
            // register, and gives the dot row a white background with 3px vertical padding.
            pageCount = 5;
            imageIds = new ArrayList<Integer>(pageCount);
            imageIds.add(R.drawable.intro1);
            imageIds.add(R.drawable.intro2);
            imageIds.add(R.drawable.intro3);
            imageIds.add(R.drawable.intro4);
            imageIds.add(R.drawable.intro5);
            
            findViewById(R.id.director_5).setVisibility(View.VISIBLE);
            findViewById(R.id.account_layout).setVisibility(View.VISIBLE);
            director.setBackgroundColor(getResources().getColor(R.color.white_full));
            director.setPadding(0, 3, 0, 3);
        }
        else{
            // Default mode shows four pages and no account layout, with a transparent, unpadded
            // dot row.
            imageIds = new ArrayList<Integer>(pageCount);
            imageIds.add(R.drawable.intro1);
            imageIds.add(R.drawable.intro2);
            imageIds.add(R.drawable.intro3);
            imageIds.add(R.drawable.intro4);
            findViewById(R.id.director_5).setVisibility(View.GONE);
            findViewById(R.id.account_layout).setVisibility(View.GONE);
            director.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            director.setPadding(0, 0, 0, 0);
        }
        // onMessage finishes the guide for both ids; onDestroy removes this registration.
        SdkCore.getInstance().deviceMgr.register(987138,this);
        SdkCore.getInstance().deviceMgr.register(987139,this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // If the user leaves the guide without pressing start, for example by switching away or
        // opening login, the start button's exit runs anyway, so the guide finishes instead of
        // waiting in the background.
        if (!started) {
            startButton.performClick();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listeners added in initPages, then clears each cached fragment's background
        // image before requesting a garbage collection.
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
        for (WelcomeFragment fragment : fragments) {
            fragment.recycle();
        }
        System.gc();
    }
    
    
    @Override
    public boolean onMessage(int msgId, Object arg) {
        switch (msgId) {
        case 987138:
            finish();
            break;
       
        case 987139:
            finish();
            break;

        default:
            break;
        }
        return false;
    }
    
    class IntroPagerAdapter extends FragmentPagerAdapter {
        
        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
        
        @Override
        public synchronized Fragment getItem(int position) {
            Fragment fragment = null;
            if (position >= fragments.size()) {
                fragment = new WelcomeFragment();
                ((WelcomeFragment) fragment).setImageRes(imageIds.get(position));
                fragments.add(position, (WelcomeFragment) fragment);
            } else {
                fragment = fragments.get(position);
            }
            return fragment;
        }
        
        @Override
        public int getCount() {
            return imageIds.size();
        }
    }
    
    public static class WelcomeFragment extends Fragment {
        
        View rootView = null;
        ImageView imageView;
        Bitmap bitmap = null;
        int imageRes;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // imageRes must already be set through setImageRes, because it is applied here as the
            // ImageView's background.
            rootView = inflater.inflate(R.layout.intro_fragment_layout, null);
            imageView = (ImageView)rootView.findViewById(R.id.welcome_img);
            imageView.setBackgroundResource(imageRes);
            return rootView;
        }
        
        public void setImageRes(int img){
            imageRes = img;
        }
        
        /**
         * Releases the bitmap if one is held and clears the background image; imageView is only
         * set in onCreateView, so the fragment's view must have been created first.
         */
        public void recycle(){
            if(bitmap!=null&&!bitmap.isRecycled()){
                bitmap.recycle();
                bitmap = null;
            }
            imageView.setBackgroundResource(0);
        }
    }
}
