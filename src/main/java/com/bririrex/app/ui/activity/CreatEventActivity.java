package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.EventInfo;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.handlerview.ShareUploadHandler;
import com.bririrex.app.ui.handlerview.TypeHandler;
import com.bririrex.app.ui.helper.ToastUtil;

/**
 * 创建活动: the share menu's "event" entry. The user picks the event type (TypeHandler), enters a
 * title and description, and submitting hands a new EventInfo (contact = the user's temporary
 * contact, which ShareHandler checks before opening this screen) to ShareUploadHandler, which
 * creates it on the server.
 */
public class CreatEventActivity extends AbsActionbarActivity {
    private TypeHandler typeHandler;
    private EditText titleEdit;
    private EditText descEdit;
    private ShareUploadHandler uploadHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.creat_event_activity_layout);
        titleEdit = (EditText) findViewById(R.id.event_title_edit);
        descEdit = (EditText) findViewById(R.id.event_desc_edit);
        final TextView typeText = (TextView) findViewById(R.id.event_type_text);
        typeHandler = new TypeHandler(this);
        typeHandler.setOnSelectTextChangeCallBack(new Converter() {
            @Override
            public Object convert(Object type) {
                typeText.setText(((TypeHandler.EventType) type).typeStringId);
                return null;
            }
        });
        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeHandler.showDialog();
            }
        });
        uploadHandler = new ShareUploadHandler(this, findViewById(R.id.event_upload_container));
    }

    /** The event built from the form, or null when the title is empty. */
    EventInfo buildEvent() {
        String title = titleEdit.getText().toString().trim();
        if (StringUtils.isEmpty(title)) {
            return null;
        }
        EventInfo event = new EventInfo();
        event.type = typeHandler.getSelectType().typeId;
        event.resfrag.title = title;
        event.resfrag.des = descEdit.getText().toString().trim();
        event.contactInfo = SdkCore.getInstance().userMgr.getUser().getTemporaryContact();
        return event;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_save_btn) {
            return super.onOptionsItemSelected(item);
        }
        EventInfo event = buildEvent();
        if (event == null) {
            ToastUtil.showShortRes(R.string.comm_msg_input_cannot_blank);
        } else {
            uploadHandler.shareEvent(this, event, true, true);
        }
        return true;
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
