/*
 * Shows the details of a LogisticDevice for the user to check and, on confirm, sends it to the
 * repair service in the background. The device must arrive through onDataError before
 * onActivityCreated, which fills the text views via updateTitle and wires up the confirm button. A
 * loading dialog covers the upload. When the service returns status 0, the hosting context is
 * notified through onDeviceConfirmed; onAttach requires that context to implement
 * LogisticConfirmListener.
 */
package com.bririrex.app.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.repairmgr.model.LogisticDevice;
import com.bririrex.app.sdk.bz.repairmgr.model.PartInfo;
import com.bririrex.app.sdk.bz.repairmgr.service.RepairService;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.text.MessageFormat;
import java.util.List;

public class LogisticDeviceConfirmFragment extends AbsFragment {

    private View rootView;
    private TextView modelView;
    private TextView orderNumberView;
    private TextView accessoriesView;
    private TextView logisticsView;
    private TextView addressView;
    private TextView confirmButton;

    private LogisticDevice logisticDevice;
    private RepairService repairManager;
    private LogisticConfirmListener listener;

    private LoadingDialog loadingDialog;

    @Override
    public void onDataError(Object obj) {
        logisticDevice = (LogisticDevice) obj;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_logistic_device_confirm,container,false);
        modelView = (TextView) rootView.findViewById(R.id.tv_model);
        orderNumberView = (TextView) rootView.findViewById(R.id.tv_order_number);
        accessoriesView = (TextView) rootView.findViewById(R.id.tv_pack_accessories);
        logisticsView = (TextView) rootView.findViewById(R.id.tv_logistic_company_and_number);
        addressView = (TextView) rootView.findViewById(R.id.tv_name_phone_address);
        confirmButton = (TextView) rootView.findViewById(R.id.btn_confirm);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        repairManager = SdkCore.getInstance().repairMgr;
        // Runs after onCreateView, so the text views are bound, but it needs the device to have
        // been supplied already.
        updateTitle();
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaskExecutor.execute(new AsyncTask<Object, Void, Integer>(){
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // A dialog is created only when none is held, so a second click during an
                        // upload reuses the one already shown instead of stacking another;
                        // onPostExecute dismisses it and clears the field.
                        if(loadingDialog == null){
                            loadingDialog = LoadingDialog.create(getActivity(),
                                    getString(R.string.comm_waiting));
                            loadingDialog.show();
                        }
                    }
                    @Override
                    protected Integer doInBackground(Object... objs) {
                        // Runs off the main thread; the returned status decides whether the
                        // listener is notified.
                        int status =repairManager.updateLogistic(logisticDevice);
                        return status;
                    }

                    @Override
                    protected void onPostExecute(Integer status) {
                        super.onPostExecute(status);
                        if(loadingDialog != null &&loadingDialog.isShowing()){
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        // Only status 0 counts as success; any other value just closes the dialog
                        // with no callback. The listener is null after onDetach, so a result that
                        // arrives after detach is dropped.
                        if(status == 0){
                            if(listener != null){
                                listener.onDeviceConfirmed();
                            }
                        }
                    }
                });
            }
        });
    }

    private void updateTitle(){
        modelView.setText(logisticDevice.model);
        orderNumberView.setText(MessageFormat.format(getString(R.string.apply_order_number_format),logisticDevice.orderNumber));
        List<PartInfo> list = logisticDevice.partInfo;
        StringBuilder sb = new StringBuilder();
        // Joins part names with a full-width comma and no trailing separator: parts A, B, C give
        // "A，B，C", a single part gives just its name, and an empty list gives an empty string.
        for(int i=0;i<list.size();i++){
            PartInfo info = list.get(i);
            if(i == list.size()-1){
                sb.append(info.name);
                break;
            }
            sb.append(info.name).append("\uff0c");
        }
        accessoriesView.setText(sb.toString());
        // Company and tracking code, and then name, phone and address, are joined with the same
        // full-width comma.
        String logisticStr = logisticDevice.logisticsCompany +"\uff0c"+ logisticDevice.logisticsCode;
        logisticsView.setText(logisticStr);
        String addStr = logisticDevice.username +"\uff0c" + logisticDevice.phone + "\uff0c" + logisticDevice.address;
        addressView.setText(addStr);
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    public String getTitle() {
        return getString(R.string.confirm_message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so the confirm callback can later be called through the cast field
        // without a type check.
        if(!(context instanceof LogisticConfirmListener)){
            throw new RuntimeException(context.toString() + "must be implements OnLogisticDeviceConfirmListener!");
        }
        this.listener = (LogisticConfirmListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public interface LogisticConfirmListener{
        /**
         * Called after the device information has been confirmed successfully.
         */
        void onDeviceConfirmed();
    }
}
