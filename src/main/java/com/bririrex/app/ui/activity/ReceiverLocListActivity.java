/*
 * Lists the user's receiver addresses from goodsOrderManager.addresses in a RecyclerView that has
 * one extra "add" row at the end, and gives a picked address back to the caller as extra_addr. All
 * row clicks go through one ItemChildClickListener, set in bindListeners, which branches on the
 * clicked view's id: delete, edit, pick, switch the default flag, or add. Edit and add open
 * LocEditActivity with request codes 1 and 0, and onActivityResult merges the returned "addr_info"
 * into the adapter's list. Delete and the default switch call the order manager through
 * TaskExecutor and change the list when the call returns. When the address list is empty, onResume
 * opens the editor in add mode, and cancelling it with no addresses closes this screen.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.goodsmgr.model.ReceiverAddr;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ReceiverLocListActivity extends AbsActionbarActivity {

    private RecyclerView recyclerView;
    /**
     * The adapter is built over this same list. setAddrs clears and refills it instead of
     * replacing it, so the activity and the adapter keep one list.
     */
    private List<ReceiverAddr> addrList = new ArrayList<ReceiverAddr>();
    private AddrAdapter adapter;
    private TextView headerFunctionText;
    private Toolbar toolbar;
    private TextView titleText;

    /**
     * Set when a row is picked. finish() reads it, so any later close still returns the pick.
     */
    private ReceiverAddr selectedAddr;

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiver_loc_list);

        // The order matters: initViews finds recyclerView, checkAppInitialized needs it to build
        // the adapter, and bindListeners needs the adapter to exist.
        initViews();
        checkAppInitialized();
        bindListeners();
        onDeviceConfirmed();

    }

    /**
     * Sets the toolbar as the action bar with a back icon and the title. The header's function
     * text is set but hidden.
     */
    private void onDeviceConfirmed() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.nav_back_nor);
        titleText.setText(getString(R.string.recevier_loc_list_title));
        headerFunctionText.setText(getString(R.string.recevier_loc_save_text));
        headerFunctionText.setVisibility(View.GONE);
    }

    private void bindListeners() {
        adapter.setChildClickListener(new ItemChildClickListener() {
            @Override
            public void onChildClick(View view, int position) {
                switch (view.getId()) {
                // The adapter checks the position and ignores anything outside the address range.
                case R.id.loc_delete_layout:
                    adapter.deleteAddr(position);
                    break;
                case R.id.loc_edit_layout:
                    Intent intentEdit = new Intent(ReceiverLocListActivity.this,LocEditActivity.class);
                    // addr_mode 1 opens the editor on the passed address. Request code 1 makes its
                    // result replace the matching entry in onActivityResult.
                    intentEdit.putExtra("addr_mode", 1);
                    // ReceiverAddr is passed as a Parcelable, so it must implement that interface
                    // for this cast to work.
                    intentEdit.putExtra("addr_info", (Parcelable) adapter.getAddr(position));
                    startActivityForResult(intentEdit, 1);
                    break;
                case R.id.root:
                    selectedAddr = adapter.getAddr(position);
                    // returnResult sets RESULT_OK and finishes. The finish override then sets the
                    // same result again from selectedAddr.
                    returnResult(selectedAddr);
                    break;
                case R.id.is_defaultloc_layout:
                    final ReceiverAddr clicked = adapter.getAddr(position);
                    // The flag is switched on the shown item first and the change is then saved in
                    // the background; if saving returns null the switch is undone and the list is
                    // redrawn.
                    if(clicked.isDefaultLoc == 1){
                        clicked.isDefaultLoc = 0;
                    }else{
                        clicked.isDefaultLoc = 1;
                    }
                    TaskExecutor.execute(new AsyncTask<Object, Integer, ReceiverAddr>() {
                        @Override
                        protected ReceiverAddr doInBackground(Object... params) {
                            return saveAddrInBackground(params);
                        }
                        @Override
                        protected void onPostExecute(ReceiverAddr result) {
                            onAddrSaved(result);
                        }
                        protected ReceiverAddr saveAddrInBackground(Object... params) {
                            // Saves the already switched entry. A null return is treated as
                            // failure by onAddrSaved.
                            return SdkCore.getInstance().goodsOrderManager.saveAddress(clicked);
                        }
                        protected void onAddrSaved(ReceiverAddr result) {
                            if(result != null){
                                // If the saved entry is now the default, updateAddr clears the
                                // flag on every other entry before replacing the matching one.
                                adapter.updateAddr(result);
                            }else{
                                // The flip is undone. For example, an entry that was 0 was set to
                                // 1, the save failed, and it goes back to 0.
                                clicked.isDefaultLoc = clicked.isDefaultLoc == 1 ? 0 : 1;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    break;
                case R.id.commit_button:
                    Intent intent = new Intent(ReceiverLocListActivity.this, LocEditActivity.class);
                    // Request code 0 routes the editor's result to addAddr.
                    startActivityForResult(intent, 0);
                    break;
                }
            }
        });
    }

    private void returnResult(ReceiverAddr addr) {
        Intent intent = new Intent();
        intent.putExtra("extra_addr", (Parcelable) addr);
        setResult(RESULT_OK,intent);
        finish();
    }


    /**
     * Creates the adapter over addrList, attaches it, and fills it with the manager's current
     * addresses.
     */
    private void checkAppInitialized() {
        adapter = new AddrAdapter(this,addrList);
        recyclerView.setAdapter(adapter);
        startVerifyPhoneActivity();
    }
    @Override
    public void finish() {
        // Every close path, the back arrow included, returns the last picked address. Without a
        // pick no result is set here.
        if(selectedAddr != null){
            Intent intent = new Intent();
            intent.putExtra("extra_addr", (Parcelable) selectedAddr);
            setResult(RESULT_OK,intent);
        }
        super.finish();
    }
    private void startVerifyPhoneActivity() {
        // A null manager list leaves the adapter empty; otherwise its entries are copied into the
        // shared list.
        List<ReceiverAddr> addrs = SdkCore.getInstance().goodsOrderManager.addresses;
        if (addrs != null) {
            adapter.setAddrs(addrs);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        List<ReceiverAddr> addrs = SdkCore.getInstance().goodsOrderManager.addresses;
        // This runs on every resume. An empty but non-null list opens the editor in add mode
        // (addr_mode 0); a null list does not.
        if(addrs != null && addrs.size() == 0){
            Intent intent = new Intent(this,LocEditActivity.class);
            intent.putExtra("addr_mode", 0);
            startActivityForResult(intent, 0);
        }
    }
    private void initViews() {
        recyclerView = (RecyclerView)findViewById(R.id.locListRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        titleText = (TextView) this.findViewById(R.id.header_title);
        headerFunctionText = (TextView) this.findViewById(R.id.header_function);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results change the list. Request code 0 adds an entry and 1 replaces one. The
        // base class sees only these OK results.
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case 0:
                    ReceiverAddr addAddr = data.getParcelableExtra("addr_info");
                    adapter.addAddr(addAddr);
                    break;
                case 1:
                    ReceiverAddr updateAddr = data.getParcelableExtra("addr_info");
                    adapter.updateAddr(updateAddr);
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }else{
            // On cancel the screen closes if the manager still has no addresses, because onResume
            // would otherwise open the editor again.
            List<ReceiverAddr> addrs = SdkCore.getInstance().goodsOrderManager.addresses;
            if(addrs.size() == 0){
                finish();
            }
        }
    }

    class AddrAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<ReceiverAddr> addrs;
        private Context context;
        private ItemChildClickListener childClickListener;

        public AddrAdapter(Context context,List<ReceiverAddr> addrs){
            this.context = context;
            this.addrs = addrs;
        }

        public void setChildClickListener(ItemChildClickListener childClickListener) {
            this.childClickListener = childClickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 is an address row and type 1 is the add row. Any other type gets no holder.
            if(viewType == 0){
                return new LocViewHolder(LayoutInflater.from(context).inflate(R.layout.item_loc_layout,parent,false));
            }else if(viewType == 1){
                return new AddLocViewHolder(LayoutInflater.from(context).inflate(R.layout.recycler_addloc_layout,parent,false));
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            int type = 0;
            // The last position is the add row. For example, 3 addresses give a count of 4, and
            // position 3 is type 1.
            if(position + 1 == getItemCount()){
                type = 1;
            }
            return type;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if(holder instanceof LocViewHolder){
                // Type-0 rows are only at positions below addrs.size(), so this get stays in
                // range.
                final ReceiverAddr addr = addrs.get(position);
                if(addr != null){
                    ((LocViewHolder) holder).nameText.setText(StringUtils.isEmpty(addr.recipient)? "" : addr.recipient);
                    ((LocViewHolder) holder).phoneText.setText(StringUtils.isEmpty(addr.phoneNo)? "" : addr.phoneNo);
                    // Dashes are removed from the stored location, so "A-B-C" is shown as "ABC".
                    String area = StringUtils.isEmpty(addr.location)?"":addr.location.replaceAll("-","");
                    ((LocViewHolder) holder).locationText.setText(area);
                    // A flag of 0 shows the plain icon. Any other value shows the selected icon.
                    if(addr.isDefaultLoc == 0){
                        ((LocViewHolder) holder).defaultIcon.setImageResource(R.drawable.icon_addr_default);
                    }else{
                        ((LocViewHolder) holder).defaultIcon.setImageResource(R.drawable.icon_addr_selected);
                    }
                    // Click handlers are attached only if a listener exists when the row is bound.
                    if(childClickListener != null){
                        ((LocViewHolder) holder).editLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position is read at click time with getLayoutPosition, not
                                // the one captured at bind time.
                                childClickListener.onChildClick(v,holder.getLayoutPosition());
                            }
                        });
                        ((LocViewHolder) holder).deleteLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                childClickListener.onChildClick(v,holder.getLayoutPosition());
                            }
                        });
                        ((LocViewHolder) holder).rootLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                childClickListener.onChildClick(v,holder.getLayoutPosition());
                            }
                        });
                        ((LocViewHolder) holder).defaultLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                childClickListener.onChildClick(v,holder.getLayoutPosition());
                            }
                        });

                    }
                }
            }else if(holder instanceof AddLocViewHolder){
                ((AddLocViewHolder) holder).addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        childClickListener.onChildClick(v,holder.getLayoutPosition());
                    }
                });
            }
        }

        /**
         * With a null list an empty ReceiverAddr is returned instead of an item from the list.
         */
        public ReceiverAddr getAddr(int position){
            if(addrs == null){
                return new ReceiverAddr();
            }else{
                return addrs.get(position);
            }
        }

        @Override
        public int getItemCount() {
            // An empty list shows no rows at all, so the add row is missing too. Adding then goes
            // through the editor that onResume opens.
            return addrs == null || addrs.size() == 0?0:addrs.size()+1;
        }

        public void setAddrs(List<ReceiverAddr> addrs) {
            this.addrs.clear();
            this.addrs.addAll(addrs);
            notifyDataSetChanged();
        }

        /**
         * A new default entry first clears the flag on all existing entries, so it is the only one
         * marked in the list.
         */
        public void addAddr(ReceiverAddr addr){
            if(addr != null){
                if(addr.isDefaultLoc == 1){
                    for (ReceiverAddr addr2 : addrs) {
                        addr2.isDefaultLoc = 0;
                    }
                }
                addrs.add(addr);
                notifyDataSetChanged();
            }
        }
        public void updateAddr(ReceiverAddr addr){
            if(addr != null){
                if(addr.isDefaultLoc == 1){
                    for (ReceiverAddr addr2 : addrs) {
                        addr2.isDefaultLoc = 0;
                    }
                }
                for(int i = 0;i<addrs.size();i++ ){
                    ReceiverAddr temp = addrs.get(i);
                    // Entries are matched by id. If none matches, nothing is replaced, though the
                    // flags cleared above stay cleared.
                    if(temp.id == addr.id){
                        addrs.set(i,addr);
                        break;
                    }
                }
                notifyDataSetChanged();

            }
        }

        public void deleteAddr(final int position){
            // The range check leaves out the trailing add row and stale positions.
            if(position >= 0 && position < addrs.size()){
                final ReceiverAddr target = addrs.get(position);
                TaskExecutor.execute(new AsyncTask<Object, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(Object... params) {
                        return deleteInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        onDeleteResult(result);
                    }

                    protected Integer deleteInBackground(Object... params) {
                        // Uses the entry taken on the UI thread at the call, so later list changes
                        // do not shift it.
                        return SdkCore.getInstance().goodsOrderManager.deleteAddress(target.id);
                    }

                    protected void onDeleteResult(Integer result) {
                        // 0 means the delete worked. remove(target) matches by equals, not by
                        // index.
                        if(result == 0){
                            addrs.remove(target);
                            notifyDataSetChanged();
                        }else{
                            // Any non-zero result leaves the list as it is and shows a network
                            // error toast.
                            ToastUtil.showShortRes(R.string.svr_network_err);
                        }
                    }
                });
            }
        }
        /**
         * Holds the views of one address row. Their ids are the ones the listener in bindListeners
         * branches on.
         */
        class LocViewHolder extends RecyclerView.ViewHolder{

            TextView nameText;
            TextView phoneText;
            TextView locationText;
            LinearLayout defaultLayout;
            LinearLayout editLayout;
            LinearLayout deleteLayout;
            LinearLayout rootLayout;
            ImageView    defaultIcon;


            public LocViewHolder(View itemView) {
                super(itemView);
                rootLayout = (LinearLayout)itemView.findViewById(R.id.root);
                nameText = (TextView)itemView.findViewById(R.id.receiver_name);
                phoneText = (TextView)itemView.findViewById(R.id.receiver_phone_number);
                locationText = (TextView)itemView.findViewById(R.id.recevier_loc);
                defaultLayout = (LinearLayout)itemView.findViewById(R.id.is_defaultloc_layout);
                editLayout = (LinearLayout)itemView.findViewById(R.id.loc_edit_layout);
                deleteLayout = (LinearLayout)itemView.findViewById(R.id.loc_delete_layout);
                defaultIcon = (ImageView)itemView.findViewById(R.id.is_defaultloc_iv);

            }
        }

        class AddLocViewHolder extends RecyclerView.ViewHolder{

            TextView addButton;

            public AddLocViewHolder(View itemView) {
                super(itemView);
                // The add row's view has the id commit_button, which bindListeners maps to opening
                // the editor with request code 0.
                addButton = (TextView)itemView.findViewById(R.id.commit_button);
            }
        }
    }

    /**
     * One callback serves every clickable part of a row. The clicked view's id tells which action
     * was meant, and the position is the row's layout position.
     */
    public interface ItemChildClickListener{
        void onChildClick(View view,int position);
    }

}
