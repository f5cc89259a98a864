/*
 * Shows a paged set of share images in one of two modes, chosen by imageOption from the base
 * class. With imageOption 2, selectedImages holds one 0/1 flag per image, and the action-bar item
 * toggles the flag of the current page, allowing at most 9 flags set to 1. In any other mode the
 * same item deletes the current entry from imageUrls. showWriteSettingsPrompt receives the page
 * position and keeps currentIndex, the "n/total" title and the item's icon and visibility in step.
 * Leaving by home or back returns either the flag list or the remaining URL list as the result.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * 展示图片(分享)
 */
public class ShareImagePagerActivity extends AbsImagePagerActivity {
	/**
	 * Zero-based page index; the title shows it plus one, so index 2 of 5 images reads "3/5".
	 */
	protected int currentIndex = 0;
	/**
	 * Flags parallel to imageUrls by index, 1 selected and 0 not; only read when imageOption is 2.
	 */
	protected ArrayList<Integer> selectedImages;
	/**
	 * Controls whether the menu item appears while the first image is shown; defaults to true when
	 * the extra is absent.
	 */
	protected boolean firstImageSelected = true;
	private MenuItem deleteMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(currentIndex + 1 + "/" + imageUrls.size());
		findViewById(R.id.img_ctrl_menu).setVisibility(View.GONE);
		// The same null-guarded read is repeated in showWriteSettingsPrompt, so whichever runs
		// first loads the extras and the other leaves them alone.
		if (imageOption == 2 && selectedImages == null) {
			selectedImages = getIntent().getExtras().getIntegerArrayList("imgs_selected_extr");
			firstImageSelected = getIntent().getExtras().getBoolean("first_img_select", true);
		}
	}

	@Override
	protected void showWriteSettingsPrompt(int pos) {
		super.showWriteSettingsPrompt(pos);
		if (imageOption == 2 && selectedImages == null) {
			selectedImages = getIntent().getExtras().getIntegerArrayList("imgs_selected_extr");
			firstImageSelected = getIntent().getExtras().getBoolean("first_img_select", true);
		}
		// Stored before the title and icon are refreshed, because both read currentIndex.
		currentIndex = pos;
		setActionBarTitle(currentIndex + 1 + "/" + imageUrls.size());
		if (imageOption == 2 && deleteMenuItem != null) {
			deleteMenuItem.setIcon(selectedImages.get(pos) == 0 ?
					R.drawable.comm_img_actionbar_checkall_not_nor :
					R.drawable.comm_img_actionbar_checkall_nor);
			// On the first page visibility follows firstImageSelected; every other page always
			// shows the item.
			if (currentIndex == 0) {
				deleteMenuItem.setVisible(firstImageSelected);
			} else {
				deleteMenuItem.setVisible(true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_share_imgs_del, menu);
		deleteMenuItem = menu.findItem(R.id.action_share_img_del);
		if (imageOption == 2) {
			deleteMenuItem.setIcon(selectedImages.get(currentIndex) == 0 ?
							R.drawable.comm_img_actionbar_checkall_not_nor :
							R.drawable.comm_img_actionbar_checkall_nor);
			if (currentIndex == 0) {
				deleteMenuItem.setVisible(firstImageSelected);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				returnResult();
				break;
			case R.id.action_share_img_del:
				if (imageOption == 2) {
					// The old flag is kept: it decides whether the limit applies and which icon is
					// shown after the flip.
					int isSelected = selectedImages.get(currentIndex);
					if (isSelected == 0) {
						// The limit is checked only when turning a flag on. With 9 flags already
						// at 1 a toast is shown and the break leaves the flag unchanged; with 8
						// the flip makes it 9.
						int count = 0;
						for (Integer integer : selectedImages) {
							if (integer == 1) {
								count += 1;
							}
						}
						if (count >= 9) {
							ToastUtil.showShort(MessageFormat.format(getString(R.string.svr_sync_max_img), 9));
							break;
						}
					}
					// Flips 1 to 0 or 0 to 1; the icon is chosen from the old value, so an old 1
					// shows the unchecked icon.
					selectedImages.set(currentIndex, isSelected == 1 ? 0 : 1);
					deleteMenuItem.setIcon(isSelected == 1 ?
							R.drawable.comm_img_actionbar_checkall_not_nor :
							R.drawable.comm_img_actionbar_checkall_nor);
				} else {
					removeCurrentImage();
				}
				break;
		}
		// Reached for every item, including home, after returnResult has already called finish.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		returnResult();
		super.onBackPressed();
	}

	private void returnResult() {
		Intent intent = new Intent();
		if (imageOption == 2) {
			intent.putIntegerArrayListExtra("imgs_selected_extr", selectedImages);
		} else {
			intent.putStringArrayListExtra("imgs_extr", imageUrls);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	private void removeCurrentImage() {
		// Removes by index. When the list becomes empty, the activity returns the empty list and
		// finishes instead of refreshing the pager.
		imageUrls.remove(currentIndex);
		if (imageUrls.size() > 0) {
			pager.getAdapter().notifyDataSetChanged();
			setActionBarTitle(currentIndex + 1 + "/" + imageUrls.size());
		} else {
			returnResult();
		}
	}

	@Override
	protected void loadImage(String imagePath, PhotoView photoView) {
		// Decodes the file scaled to fit the screen's pixel width and height before handing the
		// bitmap to the view.
		Bitmap bitmap = ImageUtils.decodeScaledFit(imagePath, // 根据屏幕大小，解码
				displayMetrics.widthPixels, displayMetrics.heightPixels, false);
		photoView.setBitmap(bitmap);
	}

}
